package dk.daldelia.android;

/**
 * A screen or page that can load its data again.
 */
public interface Refreshable {

    void refresh();
}
