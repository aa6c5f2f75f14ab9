package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Google Pay screens that the Tap and Pay API opens (play-services-tapandpay and
 * the Google Pay app, neither to be had): it does what the caller asked in the wallet of
 * {@link TapAndPayClient} and finishes at once, so the caller's onActivityResult gets RESULT_OK
 * (with "extra_issuer_token_id" for an added card), or RESULT_CANCELED for a token the wallet
 * does not hold.
 */
public class TapAndPayActivity extends Activity {
    static final String PUSH_TOKENIZE = "pushTokenize";
    static final String SELECT_TOKEN = "selectToken";
    static final String DELETE_TOKEN = "deleteToken";
    static final String CREATE_WALLET = "createWallet";
    static final String EXTRA_OPC = "opc";
    static final String EXTRA_PROVIDER = "tokenServiceProvider";
    static final String EXTRA_TOKEN_ID = "extra_issuer_token_id";
    private static final String EXTRA_REQUEST = "request";

    static Intent intent(Context context, String request) {
        return new Intent(context, TapAndPayActivity.class).putExtra(EXTRA_REQUEST, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String request = intent.getStringExtra(EXTRA_REQUEST);
        int provider = intent.getIntExtra(EXTRA_PROVIDER, 0);
        String tokenId = intent.getStringExtra(EXTRA_TOKEN_ID);
        if (PUSH_TOKENIZE.equals(request)) {
            String added = TapAndPayClient.addToken(intent.getByteArrayExtra(EXTRA_OPC), provider);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN_ID, added));
        } else if (SELECT_TOKEN.equals(request)) {
            setResult(TapAndPayClient.selectToken(tokenId, provider) ? RESULT_OK : RESULT_CANCELED);
        } else if (DELETE_TOKEN.equals(request)) {
            setResult(TapAndPayClient.deleteToken(tokenId, provider) ? RESULT_OK : RESULT_CANCELED);
        } else {
            TapAndPayClient.createWallet(this);
            setResult(RESULT_OK);
        }
        finish();
    }
}
