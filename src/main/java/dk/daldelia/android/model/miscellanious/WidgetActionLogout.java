package dk.daldelia.android.model.miscellanious;

/**
 * The logout entry of the accessibility menu. It opens no screen; the menu recognises it by its
 * type and logs out.
 */
public interface WidgetActionLogout extends WidgetAction {
}
