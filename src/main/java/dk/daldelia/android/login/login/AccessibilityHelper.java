package dk.daldelia.android.login.login;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Accessibility checks for the login screens.
 */
public class AccessibilityHelper {

    /**
     * True when an accessibility service such as TalkBack is on.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }
}
