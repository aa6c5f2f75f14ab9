package dk.daldelia.android.wizard;

/**
 * A page that can clear its input.
 */
public interface ResetFragment {

    void reset();
}
