package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

/**
 * This class is intended to simplify resource resolution within a theme.
 */
public class ResourceUtils {

    private final static String TAG = ResourceUtils.class.getSimpleName();

    /**
     * Resolves a drawable in the current theme for a given int attribute
     *
     * @param context Context used to obtain the theme
     * @param attr    the attribute to be resolved
     * @return the resolved drawable, or null if the attribute cannot be resolved
     */
    public static Drawable getDrawableFromAttribute(Context context, int attr) {
        final Resources.Theme theme = context.getTheme();
        final TypedValue value = new TypedValue();

        // Passing true follows references to the final value.
        if (!theme.resolveAttribute(attr, value, true)) {
            Log.w(TAG, "Attribute not resolved in theme");
            return null;
        }

        Drawable drawable;
        // A drawable file resolves to a string value (its path) that still carries a resourceId,
        // so both types load by id.
        if (value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_STRING) {
            drawable = context.getResources().getDrawable(value.resourceId);
        } else {
            // Any other type, such as a color literal, is used directly as a color.
            drawable = new ColorDrawable(value.data);
        }

        return drawable;
    }
}
