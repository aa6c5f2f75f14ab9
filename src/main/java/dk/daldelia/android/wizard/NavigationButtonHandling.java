/*
 * Sets up the primary (right) and secondary (left) NumberKeyView buttons of a page so they
 * navigate through an OnNavigationListener. On the last page the constructor hides the left button
 * and makes the right one an OK that calls onEditDoneOrNext. On any other page the left button is
 * OK (onEditDoneOrNext) and the right one is Next (onEditNext). The wizard style then relabels the
 * left button Previous and hides it on the first page; in AbstractWizardFlow, onEditDoneOrNext
 * moves the pager back one item.
 */
package dk.daldelia.android.wizard;

import android.view.View;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.R;
import dk.daldelia.android.keyboard.NumberKeyView;

/**
 * Wraps the navigation button.
 */
public class NavigationButtonHandling {

    private NumberKeyView right, left;


    /**
     * Keeps the constructor's layout unchanged, so the left button reads OK on every page except
     * the last.
     */
    public static NavigationButtonHandling newFormStyle(final View scrollRoot, Fragment f, OnNavigationListener listener) {
        return new NavigationButtonHandling(scrollRoot, f, listener);
    }

    /**
     * Create the wizard style handler.
     *
     * @param scrollRoot    the root view
     * @param pageFragment  the fragment
     * @param navigationListener the navigation listener
     *
     * @return new handler
     */
    public static NavigationButtonHandling newWizardStyle(final View scrollRoot, Fragment pageFragment, OnNavigationListener navigationListener) {
        final NavigationButtonHandling b = new NavigationButtonHandling(scrollRoot, pageFragment, navigationListener);
        // This overrides the constructor's visibility, so on a last page that is not also the
        // first the left button is shown again as Previous while the right one stays OK. INVISIBLE
        // keeps the button's space in the layout.
        b.getLeft().setVisibility(navigationListener.isFirstPage(pageFragment) ? View.INVISIBLE : View.VISIBLE);
        b.getLeft().setEnabled(true);
        b.getLeft().setOnClickListener(new EditDoneClickListener(navigationListener));
        b.getLeft().setText(R.string.app_previous_action);
        b.getRight().setText(R.string.app_next_action);
        return b;
    }

    /**
     * Constructor
     *
     * @param scrollRoot    the root view
     * @param pageFragment  the fragment
     * @param navigationListener the navigation listener
     */
    private NavigationButtonHandling(final View scrollRoot,Fragment pageFragment, OnNavigationListener navigationListener) {
        right = (NumberKeyView) scrollRoot.findViewById(R.id.primary);
        left = (NumberKeyView) scrollRoot.findViewById(R.id.secondary);
        // Whether a page counts as last is decided by the listener from the fragment.
        if (navigationListener.isLastPage(pageFragment)) {
            left.setVisibility(View.INVISIBLE);
            right.setText(R.string.app_ok_action);
            right.setOnClickListener(new EditDoneClickListener(navigationListener));
        } else {
            left.setVisibility(View.VISIBLE);
            left.setText(R.string.app_ok_action);
            left.setEnabled(true);
            left.setOnClickListener(new EditDoneClickListener(navigationListener));

            right.setText(R.string.app_next_action);
            right.setOnClickListener(new EditNextClickListener(navigationListener));
        }
    }

    public NumberKeyView getLeft() {
        return left;
    }

    public NumberKeyView getRight() {
        return right;
    }

    /**
     * Routes a click to onEditDoneOrNext; it is used for the OK and Previous buttons.
     */
    private static class EditDoneClickListener implements View.OnClickListener {
        private OnNavigationListener listener;

        public EditDoneClickListener(OnNavigationListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onEditDoneOrNext();
        }
    }

    /**
     * Routes a click to onEditNext; it is used only for the right button on pages other than the
     * last.
     */
    private static class EditNextClickListener implements View.OnClickListener {
        private OnNavigationListener listener;

        public EditNextClickListener(OnNavigationListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onEditNext();
        }
    }
}
