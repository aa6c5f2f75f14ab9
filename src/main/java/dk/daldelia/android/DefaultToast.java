/*
 * Creates or shows toasts with their text centred. createText and makeText return an unshown toast
 * tied to the caller's context, while the show methods build and show one at once using the
 * application object as context, so callers need no context of their own. Every path passes the
 * toast through setCenter.
 */
package dk.daldelia.android;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class DefaultToast extends Toast {

    public DefaultToast(Context context) {
        super(context);
    }

    public static Toast createText(Context context, CharSequence charSequence, int duration) {
        Toast toast = Toast.makeText(context, charSequence, duration);
        setCenter(toast);
        return (toast);
    }

    /**
     * Same as Toast.makeText, with the text centred.
     */
    public static Toast makeText(Context context, String text, int duration) {
        return createText(context, text, duration);
    }

    public static Toast createText(Context context, int resId, int duration) {
        Toast toast = Toast.makeText(context, resId, duration);
        setCenter(toast);
        return (toast);
    }

    public static void showLongToast(int resId) {
        showToast(resId, LENGTH_LONG);
    }

    public static void showShortToast(int resId) {
        showToast(resId, LENGTH_SHORT);
    }

    public static void showLongToast(CharSequence s) {
        showToast(s, LENGTH_LONG);
    }

    public static void showShortToast(CharSequence s) {
        showToast(s, LENGTH_SHORT);
    }

    private static void showToast(int resId, int duration) {
        // The application object is the context, so these toasts do not depend on any activity
        // being alive.
        Toast toast = Toast.makeText(MobilebankApplication.getMobilbankApplication(), resId, duration);
        setCenter(toast);
        toast.show();
    }

    private static void showToast(CharSequence s, int duration) {
        Toast toast = Toast.makeText(MobilebankApplication.getMobilbankApplication(), s, duration);
        setCenter(toast);
        toast.show();
    }

    /**
     * Centres only when the toast view is a ViewGroup holding exactly one TextView; any other
     * layout is left as it is.
     */
    private static void setCenter(Toast toast) {
        if (toast.getView() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) toast.getView();
            if (viewGroup.getChildCount() == 1 && viewGroup.getChildAt(0) instanceof TextView) {
                ((TextView) viewGroup.getChildAt(0)).setGravity(Gravity.CENTER);
            }
        }
    }
}
