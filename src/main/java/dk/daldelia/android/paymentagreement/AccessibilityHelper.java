/*
 * Switches accessibility visibility for all fragment views held by a FragmentManager at once: one
 * method hides each view with its descendants, the other restores automatic importance.
 */
package dk.daldelia.android.paymentagreement;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class AccessibilityHelper {

    /**
     * Hides every fragment present at the time of the call, whatever the name says; a fragment
     * added afterwards keeps its normal accessibility. Fragments without a view are skipped.
     */
    public static void enableAccessibilityOnlyForTopFragment(final FragmentManager fragmentManager) {
        for (final Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                final View fragmentView = fragment.getView();
                // Hides the current fragment views and their descendants from accessibility services
                if (fragmentView != null) {
                    fragmentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
    }

    /**
     * Reverses the method above over the same set of fragments, setting each view back to
     * automatic importance.
     */
    public static void disableAccessibilityOnlyForTopFragment(final FragmentManager fragmentManager) {
        for (final Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                final View fragmentView = fragment.getView();
                // Restores the default accessibility importance of the fragment views
                if (fragmentView != null) {
                    fragmentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }
        }
    }
}
