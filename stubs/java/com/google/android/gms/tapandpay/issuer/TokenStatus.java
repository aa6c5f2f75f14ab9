package com.google.android.gms.tapandpay.issuer;

/**
 * Stand-in for Google Pay's TokenStatus (play-services-tapandpay, not served): the state of a
 * token in the wallet and whether it is the wallet's default card.
 */
public final class TokenStatus {
    private final int tokenState;
    private final boolean selected;

    public TokenStatus(int tokenState, boolean selected) {
        this.tokenState = tokenState;
        this.selected = selected;
    }

    public int getTokenState() {
        return tokenState;
    }

    public boolean isSelected() {
        return selected;
    }
}
