package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Pay's TapAndPayClient (play-services-tapandpay, which no registry serves; the
 * real client talks to the Google Pay app). The device's wallet lives here: its id and the device's
 * stable hardware id (kept in the app's preferences, so they stay the same across restarts) and the
 * tokens pushed into it. What the real wallet does on its own screens (adding a card, choosing the
 * default card, deleting a token, setting up a wallet) goes through {@link TapAndPayActivity}, whose
 * result reaches the caller's onActivityResult under the caller's request code.
 */
public class TapAndPayClient {
    private static final String PREFERENCES = "tapandpay-wallet";
    private static final String WALLET_ID = "walletId";
    private static final String HARDWARE_ID = "stableHardwareId";
    /** The tokens of the wallet by issuer token id, with their token service provider. */
    private static final Map<String, Integer> TOKENS = new LinkedHashMap<>();
    private static final List<Registration> LISTENERS = new ArrayList<>();
    private static String selectedToken;

    private final Activity activity;

    private TapAndPayClient(Activity activity) {
        this.activity = activity;
    }

    /** A client for the activity; the device's wallet is set up the first time. */
    public static TapAndPayClient getClient(Activity activity) {
        SharedPreferences preferences = preferences(activity);
        if (!preferences.contains(HARDWARE_ID)) {
            preferences.edit().putString(HARDWARE_ID, UUID.randomUUID().toString())
                .putString(WALLET_ID, newWalletId()).apply();
        }
        return new TapAndPayClient(activity);
    }

    /** The listener hears of token changes while the client's activity lives. */
    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(new Registration(activity, listener));
        }
    }

    public void removeDataChangedListener(TapAndPay.DataChangedListener listener) {
        synchronized (LISTENERS) {
            for (Iterator<Registration> it = LISTENERS.iterator(); it.hasNext(); ) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    public Task<String> getActiveWalletId() {
        String walletId = preferences(activity).getString(WALLET_ID, null);
        return walletId != null ? Tasks.forResult(walletId) : failure(TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET);
    }

    public Task<String> getStableHardwareId() {
        return Tasks.forResult(preferences(activity).getString(HARDWARE_ID, null));
    }

    /** The wallet stand-in is no production wallet. */
    public Task<String> getEnvironment() {
        return Tasks.forResult("SANDBOX");
    }

    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
        synchronized (TOKENS) {
            Integer provider = TOKENS.get(issuerTokenId);
            if (provider == null || provider != tokenServiceProvider) {
                return failure(TapAndPayStatusCodes.TAP_AND_PAY_TOKEN_NOT_FOUND);
            }
            return Tasks.forResult(new TokenStatus(TapAndPay.TOKEN_STATE_ACTIVE, issuerTokenId.equals(selectedToken)));
        }
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        activity.startActivityForResult(TapAndPayActivity.intent(activity, TapAndPayActivity.PUSH_TOKENIZE)
            .putExtra(TapAndPayActivity.EXTRA_OPC, request.getOpaquePaymentCard())
            .putExtra(TapAndPayActivity.EXTRA_PROVIDER, request.getTokenServiceProvider()), requestCode);
    }

    public void requestSelectToken(Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        activity.startActivityForResult(TapAndPayActivity.intent(activity, TapAndPayActivity.SELECT_TOKEN)
            .putExtra(TapAndPayActivity.EXTRA_TOKEN_ID, issuerTokenId)
            .putExtra(TapAndPayActivity.EXTRA_PROVIDER, tokenServiceProvider), requestCode);
    }

    public void requestDeleteToken(Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        activity.startActivityForResult(TapAndPayActivity.intent(activity, TapAndPayActivity.DELETE_TOKEN)
            .putExtra(TapAndPayActivity.EXTRA_TOKEN_ID, issuerTokenId)
            .putExtra(TapAndPayActivity.EXTRA_PROVIDER, tokenServiceProvider), requestCode);
    }

    public void createWallet(Activity activity, int requestCode) {
        activity.startActivityForResult(TapAndPayActivity.intent(activity, TapAndPayActivity.CREATE_WALLET), requestCode);
    }

    /**
     * Adds the card to the wallet and returns its issuer token id: the token service reads the id
     * the issuer gave the token from the issuer's opaque card data (Base64 JSON with
     * "tokenReferenceId"), or makes one when the data names none.
     */
    static String addToken(byte[] opaquePaymentCard, int tokenServiceProvider) {
        String issuerTokenId;
        try {
            String data = new String(Base64.decode(opaquePaymentCard, Base64.DEFAULT), StandardCharsets.UTF_8);
            issuerTokenId = new JSONObject(data).getString("tokenReferenceId");
        } catch (Exception e) {
            issuerTokenId = UUID.randomUUID().toString();
        }
        synchronized (TOKENS) {
            TOKENS.put(issuerTokenId, tokenServiceProvider);
            if (selectedToken == null) {
                selectedToken = issuerTokenId;
            }
        }
        dataChanged();
        return issuerTokenId;
    }

    /** Makes the token the default card; false when the wallet has no such token. */
    static boolean selectToken(String issuerTokenId, int tokenServiceProvider) {
        synchronized (TOKENS) {
            Integer provider = TOKENS.get(issuerTokenId);
            if (provider == null || provider != tokenServiceProvider) {
                return false;
            }
            selectedToken = issuerTokenId;
        }
        dataChanged();
        return true;
    }

    /** Removes the token; false when the wallet has no such token. */
    static boolean deleteToken(String issuerTokenId, int tokenServiceProvider) {
        synchronized (TOKENS) {
            Integer provider = TOKENS.get(issuerTokenId);
            if (provider == null || provider != tokenServiceProvider) {
                return false;
            }
            TOKENS.remove(issuerTokenId);
            if (issuerTokenId.equals(selectedToken)) {
                selectedToken = TOKENS.isEmpty() ? null : TOKENS.keySet().iterator().next();
            }
        }
        dataChanged();
        return true;
    }

    /** Sets up a wallet on the device when it has none. */
    static void createWallet(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(WALLET_ID)) {
            preferences.edit().putString(WALLET_ID, newWalletId()).apply();
        }
    }

    private static void dataChanged() {
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (LISTENERS) {
            for (Iterator<Registration> it = LISTENERS.iterator(); it.hasNext(); ) {
                final Registration registration = it.next();
                Activity owner = registration.activity.get();
                if (owner == null || owner.isDestroyed()) {
                    it.remove();
                } else {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            registration.listener.onDataChanged();
                        }
                    });
                }
            }
        }
    }

    private static String newWalletId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }

    private static final class Registration {
        final WeakReference<Activity> activity;
        final TapAndPay.DataChangedListener listener;

        Registration(Activity activity, TapAndPay.DataChangedListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }
    }
}
