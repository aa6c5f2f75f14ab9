/*
 * Static helpers that build short or long Material snackbars from text or string resources,
 * optionally with an action that starts a given Intent. Each public method only builds the
 * snackbar; showSnackbar then allows the message up to five lines and shows it, so every snackbar
 * made here wraps the same way.
 */
package dk.daldelia.android;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import dk.daldelia.android.util.ColorUtils;

public class DefaultSnackbar {

    public static void showShortSnackbar(View view, CharSequence message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);

        showSnackbar(snackbar);
    }

    public static void showShortSnackbar(View view, int stringResource) {
        Snackbar snackbar = Snackbar.make(view, stringResource, Snackbar.LENGTH_SHORT);

        showSnackbar(snackbar);
    }

    public static void showLongSnackbar(View view, CharSequence message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        showSnackbar(snackbar);
    }

    public static void showLongSnackbar(View view, int stringResource) {
        Snackbar snackbar = Snackbar.make(view, stringResource, Snackbar.LENGTH_LONG);

        showSnackbar(snackbar);
    }

    public static void showShortSnackbarWithAction(View view, CharSequence message, CharSequence actionText, final Intent intent) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
                .setAction(actionText, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Started from the clicked view's context, not from the view that anchored
                        // the snackbar.
                        v.getContext().startActivity(intent);
                    }
                })
                .setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext()));

        showSnackbar(snackbar);
    }

    /**
     * Same as the text variant above, with the message and action label taken from string
     * resources.
     */
    public static void showShortSnackbarWithAction(View view, int stringResource, int actionStringResource, final Intent intent) {
        Snackbar snackbar = Snackbar.make(view, stringResource, Snackbar.LENGTH_SHORT)
                .setAction(actionStringResource, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);
                    }
                })
                .setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext()));

        showSnackbar(snackbar);
    }

    /**
     * Long-duration form of the text variant with an action.
     */
    public static void showLongSnackbarWithAction(View view, CharSequence message, CharSequence actionText, final Intent intent) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(actionText, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);
                    }
                })
                .setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext()));

        showSnackbar(snackbar);
    }

    /**
     * Long-duration form of the resource variant with an action.
     */
    public static void showLongSnackbarWithAction(View view, int stringResource, int actionStringResource, final Intent intent) {
        Snackbar snackbar = Snackbar.make(view, stringResource, Snackbar.LENGTH_LONG)
                .setAction(actionStringResource, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);
                    }
                })
                .setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext()));

        showSnackbar(snackbar);
    }

    /**
     * Casts the snackbar view to SnackbarLayout and finds its message view by the Material
     * library's id.
     */
    private static void showSnackbar(Snackbar snackbar) {
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = (TextView) snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text);

        // Lets a long message wrap to five lines before it is cut off.
        textView.setMaxLines(5);
        snackbar.show();
    }
}
