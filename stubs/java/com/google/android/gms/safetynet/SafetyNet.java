package com.google.android.gms.safetynet;

import android.app.Activity;

/**
 * Stand-in for Google's SafetyNet attestation service (play-services-safetynet), which is not
 * served and does not run outside a device with Google Play services. Only the members the app
 * calls: a client for the given activity.
 */
public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity.getPackageName());
    }
}
