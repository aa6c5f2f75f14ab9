package com.google.android.gms.tapandpay;

/**
 * Stand-in for Google Pay's Tap and Pay API (play-services-tapandpay, which no registry serves):
 * the constants the app uses, with the values of the real API.
 */
public interface TapAndPay {
    int CARD_NETWORK_MASTERCARD = 2;
    int CARD_NETWORK_VISA = 3;

    int TOKEN_PROVIDER_MASTERCARD = 3;
    int TOKEN_PROVIDER_VISA = 4;

    int TOKEN_STATE_UNTOKENIZED = 1;
    int TOKEN_STATE_ACTIVE = 5;

    /** Told when the tokens of the wallet change. */
    interface DataChangedListener {
        void onDataChanged();
    }
}
