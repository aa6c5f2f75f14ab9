/*
 * Lets the user enable fingerprint login from settings. Each resume starts a fingerprint prompt
 * through FingerprintKeystoreManager, and each pause cancels it. After a successful scan a signing
 * key pair is created, and its public key, key algorithm and device id are sent to
 * FingerprintService. The returned payload is encrypted and stored, and on success the current
 * user is saved to preferences. The host activity receives a message through Callback for
 * capability failure, process failure, non-cancel errors, success and token errors.
 */
package dk.daldelia.android.login.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.FingerprintImageView;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.fingerprint.FingerprintService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;

public class SettingsFingerprintFragment extends AbstractTaskFragment implements FingerprintAuthentication {

    private View mConfirmFingerprintLayoutView;
    private View mProgressViewHint;
    private View mProgressIndicatorView;
    private FingerprintImageView mFingerprintImage;
    private TextView confirmFingerprintTextView;
    private TextView confirmFingerprintDescriptionTextView;
    private Callback mListener;
    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so posted
     * work runs on that thread's queue.
     */
    private final Handler mHandler = new Handler();
    /**
     * Holds the last toast shown so showNonStackableToast can tell whether it is still on screen.
     */
    private Toast mToast;
    private FingerprintKeystoreManager mFingerprintKeystoreManager;

    public static SettingsFingerprintFragment newInstance() {
        return new SettingsFingerprintFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement Callback, otherwise this cast throws ClassCastException at
        // attach time.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fingerprint_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();

        // The manager gets this fragment as its FingerprintAuthentication, so its results arrive
        // in the callbacks below. It is created here, after the views exist, and onResume relies
        // on it being non-null.
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with doCancel in onPause, so the prompt listens only while the fragment is in the
        // foreground.
        mFingerprintKeystoreManager.enableFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintKeystoreManager.doCancel();
    }

    private void setupViews() {
        mConfirmFingerprintLayoutView = findViewById(R.id.confirmFingerprint);
        mProgressViewHint = findViewById(R.id.progressHint);
        mProgressIndicatorView = findViewById(R.id.progressIndicator);

        // show the fingerprint confirmation layout
        mConfirmFingerprintLayoutView.setVisibility(View.VISIBLE);
        mFingerprintImage = (FingerprintImageView) findViewById(R.id.fingerprintImageView);
        confirmFingerprintTextView = (TextView) findViewById(R.id.confirmFingerprintText);
        confirmFingerprintDescriptionTextView = (TextView) findViewById(R.id.confirmFingerprintDescription);
    }

    /**
     * With show true the fingerprint image is hidden, the spinner and hint appear, and both texts
     * turn grey. With show false the image returns and the texts go back to colorAccent.
     */
    private void showProgress(final boolean show) {
        // show animation while waiting for server response
        mProgressViewHint.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressIndicatorView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFingerprintImage.setVisibility(show ? View.GONE : View.VISIBLE);

        int defaultColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        confirmFingerprintTextView.setTextColor(show ? Color.GRAY : defaultColor);
        confirmFingerprintDescriptionTextView.setTextColor(show ? Color.GRAY : defaultColor);
    }

    private void showNonStackableToast(String msg) {
        // A new toast is made only if none was shown yet or the previous one is no longer visible.
        // Otherwise the message is dropped, so rapid help and failure messages do not queue up one
        // behind another.
        if (mToast == null || !mToast.getView().isShown()) {
            mToast = DefaultToast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String errorMessage) {
        // Capability and process failures both end the flow by passing the raw error message to
        // the host.
        mListener.onFingerprintLoginEnableCompleted(errorMessage);
    }

    @Override
    public void onFingerprintProcessFailed(String errorMessage) {
        mListener.onFingerprintLoginEnableCompleted(errorMessage);
    }

    @Override
    public void onAuthenticationError(int errorCode, String errString) {
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            // onPause calls cancelled the fingerprint listener
            mListener.onFingerprintLoginEnableCompleted(errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, String helpString) {
        // Help messages only warn: a warning animation and at most one toast at a time, with
        // nothing sent to the host.
        mFingerprintImage.animateWarning();
        showNonStackableToast(helpString);
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption() {
        // The progress UI is switched on before the key work is posted, so it is already requested
        // when that work runs.
        showProgress(true);
        // Posting lets this callback return before key generation and the network request start.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The key pair must exist before getPublicKeyAsString and getPublicKey are read on
                // the next lines.
                mFingerprintKeystoreManager.createKeyPairForSigning();
                getFingerprintLoginToken(mFingerprintKeystoreManager.getPublicKeyAsString(),
                        mFingerprintKeystoreManager.getPublicKey().getAlgorithm(),
                        MobilebankApplication.getDeviceId_2());
            }
        });
    }

    @Override
    public void onAuthenticationSucceededAwaitingDecryption() {
        // not used when enabling fingerprint login
    }

    @Override
    public void onAuthenticationFailed(String errorMessage) {
        // A failed scan is shown with an error animation and toast; the host is not told, so the
        // user can retry.
        mFingerprintImage.animateError();
        showNonStackableToast(errorMessage);
    }

    /**
     * The response is handled in three parts: success encrypts the payload, error restores the
     * prompt UI, and done reports the outcome using only fingerprintPayload.
     */
    private void getFingerprintLoginToken(final String publicKey, final String keyAlgorithm, final String deviceId) {
        FingerprintService.getFingerprintLoginToken(
                new AbstractResponseListener<FingerprintPayload>(this) {
                    // Stays null when the server payload is null, when only error runs, or when
                    // encryption returns null. Done treats every one of these cases as a token
                    // error.
                    String fingerprintPayload = null;

                    @Override
                    public void success(FingerprintPayload payload) {
                        if (payload != null) {
                            fingerprintPayload = mFingerprintKeystoreManager.encryptPayload(payload);
                        }
                    }

                    @Override
                    public void error(NetworkError error, FingerprintPayload value) {
                        super.error(error, value);
                        // Hides the spinner and restores the image and text colours after the
                        // listener's default error handling.
                        showProgress(false);
                    }

                    @Override
                    public void done() {
                        // Stored even when null, so a failed attempt writes null in place of any
                        // earlier payload.
                        FingerprintKeystoreManager.setFingerprintPayload(fingerprintPayload);
                        if (mListener != null) {
                            if (fingerprintPayload != null) {
                                String username = (String) MobilebankApplication.getMobilbankApplication().getCurrentUsername();
                                String customerName = (String) MobilebankApplication.getMobilbankApplication().getCurrentCustomername();
                                UserAndAgreement preferredAgreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
                                // The user is remembered only on success, before the host is told,
                                // so preferences are written first.
                                rememberUser(username, customerName, preferredAgreement);
                                mListener.onFingerprintLoginEnableCompleted(getString(R.string.login_settings_fingerprint_enable_success_label));
                            } else {
                                mListener.onFingerprintLoginEnableCompleted(getString(R.string.login_settings_fingerprint_enable_token_error));
                            }
                        }
                    }
                }, publicKey, keyAlgorithm, deviceId);
    }

    private void rememberUser(String username, String customerName, UserAndAgreement preferedAgreement) {
        // Writes only when no username is stored yet. An already remembered user, customer name
        // and agreement are left unchanged.
        if (null == PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null)) {
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.username.name(), username);
                    editor.putString(PreferenceUtils.PreferenceKeys.customerName.name(), customerName);
                    // preferedAgreement and its entity key must be non-null here, or this edit
                    // throws.
                    editor.putString(PreferenceUtils.PreferenceKeys.agreementEntityKey.name(), preferedAgreement.getEntityKey().getKey());
                }
            });
        }
    }

    /**
     * Implemented by the hosting context. A single message string carries both success and error
     * texts.
     */
    public interface Callback {
        void onFingerprintLoginEnableCompleted(String message);
    }
}
