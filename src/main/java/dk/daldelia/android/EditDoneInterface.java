package dk.daldelia.android;

/**
 * Implemented by hosts of input pages that move on when the user finishes an edit.
 */
public interface EditDoneInterface {

    void onEditDoneOrNext();

    void onEditNext();
}
