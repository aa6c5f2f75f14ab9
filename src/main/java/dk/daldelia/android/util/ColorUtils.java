/*
 * Resolves theme colour attributes to ARGB ints and caches them per attribute id, and scales a
 * colour's alpha. getColor is the shared path for the text-colour helpers. getBaseColor reads a
 * colour resource directly, without the cache or theme.
 */
package dk.daldelia.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

import dk.daldelia.android.R;

/**
 * Utilities for resolving and adjusting colors.
 */
@SuppressWarnings("ResourceType")
public final class ColorUtils {

    /**
     * Static cache from attribute id to resolved colour, shared by every caller and every Context.
     */
    private static SparseIntArray colors = new SparseIntArray();

    private ColorUtils() {
        // Defeat instantiation
    }

    /**
     * Gets a color based on an attribute.
     */
    @ColorInt
    public static int getColor(final Context ctx, final int attr) {
        // SparseIntArray returns 0 for a missing key, so a colour that resolves to 0 is treated as
        // a miss and resolved again on each call.
        int color = colors.get(attr);
        if (color == 0) {
            TypedValue tv = new TypedValue();
            ctx.getTheme().resolveAttribute(attr, tv, true);
            color = tv.data;
            // Color state lists resolve to their default color; other non-color values throw here,
            // before anything is cached.
            if (tv.type == TypedValue.TYPE_STRING && tv.resourceId != 0) {
                color = ctx.getResources().getColorStateList(tv.resourceId).getDefaultColor();
            } else if (!(tv.type == TypedValue.TYPE_INT_COLOR_ARGB8 || tv.type == TypedValue.TYPE_INT_COLOR_RGB4 || tv.type == TypedValue.TYPE_INT_COLOR_RGB8)) {
                throw new IllegalStateException("The attr value specified is not a color");
            }
            colors.put(attr, color);
        }
        return color;
    }

    @ColorInt
    public static int getPrimaryTextColor(Context ctx) {
        return getColor(ctx, android.R.attr.textColorPrimary);
    }

    @ColorInt
    public static int getSecondaryTextColor(Context ctx) {
        return getColor(ctx, R.attr.textSecondaryTextColor);
    }

    @ColorInt
    public static int getErrorTextColor(Context ctx) {
        return getColor(ctx, R.attr.textErrorTextColor);
    }

    @ColorInt
    public static int getBaseColor(final Context ctx) {
        return ctx.getResources().getColor(R.color.colorPrimary);
    }

    @ColorInt
    public static int adjustAlpha(@ColorInt int color, float factor) {
        // Only the alpha is scaled and then rounded: alpha 255 with factor 0.5 gives round(127.5)
        // = 128, and the RGB channels are kept.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

}
