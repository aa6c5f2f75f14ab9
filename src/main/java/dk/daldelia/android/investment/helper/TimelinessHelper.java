/*
 * Turns a timeliness value into a tinted icon and a label. Negative values mean closing price, 0
 * means real time, and 900 and 1800 map to the 15 and 30 minute delay labels. Any other positive
 * value gets the "none" icon but the generic delay label.
 */
package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

public class TimelinessHelper {

    /**
     * tintColor is unboxed, so it must not be null.
     */
    public static Drawable getTimelinessDrawable(Context context, int timeliness, Integer tintColor) {
        int drawableId;
        if (timeliness < 0) {
            drawableId = R.drawable.timeliness_none;
        } else if (timeliness == 0) {
            drawableId = R.drawable.timeliness_realtime;
        } else if (timeliness == 900) {
            drawableId = R.drawable.timeliness_delayed_900;
        } else if (timeliness == 1800) {
            drawableId = R.drawable.timeliness_delayed_1800;
        } else {
            drawableId = R.drawable.timeliness_none;
        }

        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // uses of the same resource.
        Drawable d = DrawableCompat.wrap(context.getResources().getDrawable(drawableId).mutate());
        DrawableCompat.setTint(d, tintColor);
        // SRC_IN keeps the icon's shape and replaces the color of its opaque pixels with the tint.
        DrawableCompat.setTintMode(d, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static String getTimelinessText(Context context, int timeliness) {
        if (timeliness < 0) {
            return context.getString(R.string.investment_timestamp_closing_label);
        } else if (timeliness == 0) {
            return context.getString(R.string.investment_timestamp_realtime_label);
        } else if (timeliness == 900) {
            return context.getString(R.string.investment_timestamp_15mindelay_label);
        } else if (timeliness == 1800) {
            return context.getString(R.string.investment_timestamp_30mindelay_label);
        }
        // For example, 600 gets this generic delay label, while its icon falls back to
        // timeliness_none.
        return context.getString(R.string.investment_timestamp_delay_label);
    }

}
