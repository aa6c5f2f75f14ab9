package dk.daldelia.android.util;

import android.content.IntentFilter;

/**
 * This is a factory that can be used to create android objects.
 */
public class AndroidObjectFactory {

    private static AndroidObjectFactory instance;

    private AndroidObjectFactory() {
        // Exists only to defeat instantiation.
    }

    public static AndroidObjectFactory getInstance() {
        if (instance == null) {
            instance = new AndroidObjectFactory();
        }
        return instance;
    }

    /**
     * ConnectionChecker is handed this factory and gets its intent filter here rather than
     * building one itself.
     */
    public IntentFilter createIntentFilter(final String action) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        return intentFilter;
    }

}
