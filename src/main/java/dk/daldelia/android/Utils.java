package dk.daldelia.android;

import android.content.res.Resources;
import android.os.Build;

/**
 * Small helpers about the platform version and screen density.
 */
public class Utils {

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Converts density independent pixels to pixels of this screen, rounded.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
