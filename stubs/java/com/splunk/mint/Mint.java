/*
 * Stand-in for Splunk MINT's crash reporting (com.splunk.mint.Mint), which no registry serves.
 * Only the call the app makes is here: starting a session that reports crashes to an HTTP event
 * collector. The collector can't be had, so this stand-in writes each uncaught crash to the log
 * (tag "Mint", with the collector it was meant for) and then hands it on to the handler that was
 * installed before.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    /**
     * Starts crash reporting for the app; later calls leave the first session in place.
     */
    public static synchronized void initAndStartSessionHEC(Context context, String url, String token) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashLogger) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(context.getPackageName(), url, previous));
        Log.i(TAG, "crash reporting started for " + context.getPackageName() + " (collector " + url + ")");
    }

    private static final class CrashLogger implements Thread.UncaughtExceptionHandler {
        private final String app;
        private final String url;
        private final Thread.UncaughtExceptionHandler previous;

        CrashLogger(String app, String url, Thread.UncaughtExceptionHandler previous) {
            this.app = app;
            this.url = url;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e(TAG, "crash in " + app + " on thread " + thread.getName() + " (for collector " + url + ")", throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
