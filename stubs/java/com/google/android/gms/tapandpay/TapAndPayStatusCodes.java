package com.google.android.gms.tapandpay;

/**
 * Stand-in for Google Pay's Tap and Pay status codes (play-services-tapandpay, not served): the
 * codes of the failures the wallet stand-in reports, with the values of the real API.
 */
public final class TapAndPayStatusCodes {
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    public static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;
    public static final int TAP_AND_PAY_UNAVAILABLE = 15009;

    private TapAndPayStatusCodes() {
    }
}
