package dk.daldelia.android.wizard;

import androidx.fragment.app.Fragment;

/**
 * Implemented by hosts of paged input forms: tells a page where it stands and moves on when its
 * edit is done.
 */
public interface OnNavigationListener {

    boolean isFirstPage(Fragment fragment);

    boolean isLastPage(Fragment fragment);

    void onEditNext();

    void onEditDoneOrNext();
}
