package dk.daldelia.android.util;

import android.util.DisplayMetrics;

import dk.daldelia.android.MobilebankApplication;

/**
 * Screen measures of the device the app runs on.
 */
public class PhoneUtils {

    private PhoneUtils() {
        // Defeat instantiation
    }

    /**
     * The display size in pixels, in the current orientation.
     */
    public static PhoneDimensions getScreenWidthAndHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new PhoneDimensions(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * getDisplayMetrics().density);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return MobilebankApplication.getMobilbankApplication().getResources().getDisplayMetrics();
    }

    public static class PhoneDimensions {
        private final int width;
        private final int height;

        public PhoneDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
