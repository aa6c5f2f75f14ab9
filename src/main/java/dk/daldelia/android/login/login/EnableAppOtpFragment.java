/*
 * Collects a four-digit one-time code on an on-screen numeric keyboard, then creates a key pair on
 * a background task and sends the public key, the code, the device id and an attestation token to
 * the login service to enable the app. Each key press updates mOtp. The fourth digit or the
 * primary key calls confirmOtpAndEnableApp, which either starts PrepareAndEnableAppTask or, after
 * an earlier failure, first asks the host activity for a fresh attestation. The host must then
 * answer with attestationRefreshed or attestationRefreshFailed. A separate button requests a new
 * SMS code, with a 20-second cooldown bar after each request and a cap of three counted requests.
 */
package dk.daldelia.android.login.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.enableapp.EnableAppKeystoreManager;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.service.LoginService;

/** Fragment to enter and verify the OTP used to identify the new user. */
public class EnableAppOtpFragment extends AbstractTaskFragment {
    private static final String TAG = EnableAppOtpFragment.class.getSimpleName();

    /**
     * Argument keys are prefixed with the class name so they cannot clash with other keys in the
     * same Bundle.
     */
    private static final String DATA_ATTESTATION_TOKEN_RESULT = EnableAppOtpFragment.class.getName() + ".attestationTokenResult";
    private static final String DATA_PHONENUMBER = EnableAppOtpFragment.class.getName() + ".phoneNumber";

    /**
     * Number of digits that triggers automatic submission and the most digits add accepts.
     */
    private static final int OTP_LENGTH = 4;

    /**
     * Cooldown length in milliseconds used as the animator duration, so 20000 is 20 seconds before
     * another SMS can be requested.
     */
    private static final int OTP_MILLIS_BEFORE_RETRY = 20000;
    /**
     * Compared with mRequestCount when a cooldown ends; once the count reaches 3, the request
     * button is not enabled again.
     */
    private static final int MAX_OTP_REQUESTS = 3;

    public interface Callback {
        void onRequestAttestation();
        void onAppEnabled();
    }

    /**
     * Set by attestationRefreshed and preferred over the argument token by
     * getAttestationTokenResult; it stays null until a refresh happens.
     */
    private String mAttestationTokenResult;

    private Callback mCallback;

    /**
     * Starts at 1 in setupOtpView and is pre-incremented on each click, so the label reads 1, then
     * 2, then 3 of MAX_OTP_REQUESTS.
     */
    private int mRequestCount;
    private ObjectAnimator mProgressAnimator;

    private EnableAppKeystoreManager mEnableAppKeystoreManager;

    private ProgressBar mProgressBar;

    private EditText mOtpEditText;
    private String mOtp;
    private Button mRequestOtpButton;
    private TextView mOtpDescriptionView;

    View[] mButtons;
    private NumericKeyboard mKeyboard;
    /**
     * Set to true by reset after a failed enable, so the next confirm asks the host for a new
     * attestation token instead of reusing the old one.
     */
    private boolean refreshAttestation;

    public static EnableAppOtpFragment newInstance(final String attestationTokenResult, final String number) {
        EnableAppOtpFragment fragment = new EnableAppOtpFragment();
        fragment.setArguments(new Bundle());
        // The Strings are stored with putSerializable and read back with getString, which works
        // because the stored values are Strings.
        fragment.getArguments().putSerializable(DATA_ATTESTATION_TOKEN_RESULT, attestationTokenResult);
        fragment.getArguments().putSerializable(DATA_PHONENUMBER, number);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback; every later
        // callback relies on this cast.
        this.mCallback = (EnableAppOtpFragment.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_app_otp_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created again on each activity creation and handed to PrepareAndEnableAppTask, which
        // generates the key pair on it and reads the public key from it.
        this.mEnableAppKeystoreManager = new EnableAppKeystoreManager();

        setupOtpView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mProgressAnimator is only set once a new code has been requested, so it is null until
        // then.
        if (this.mProgressAnimator != null) {
            this.mProgressAnimator.cancel();
        }
    }

    private void setupOtpView() {
        mOtp = "";

        mRequestCount = 1;

        mProgressBar = findViewById(R.id.otpRequestCooldownIndicator);

        mKeyboard = findViewById(R.id.numericKeyboard);
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.setVisibility(View.VISIBLE);
        mButtons = new View[]{mKeyboard};

		// formatNumber can return null, and the text below then falls back to the raw argument
		// number.
		String formattedPhoneNumber = PhoneNumberUtils.formatNumber(getPhoneNumber(), MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode());

        mOtpDescriptionView = findViewById(R.id.otpDescription);
        Spanned formattedOtpDescription = Html.fromHtml(getString(R.string.login_enableApp_otp_description_label, formattedPhoneNumber == null ? getPhoneNumber() : formattedPhoneNumber));
        mOtpDescriptionView.setText(formattedOtpDescription);

        mRequestOtpButton = findViewById(R.id.requestOtp);
        mRequestOtpButton.setText(getString(R.string.login_enableApp_otp_request_action, mRequestCount, MAX_OTP_REQUESTS));
        mRequestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOtpView();
                // Pre-increment so the label shows the request being made, for example 2 of 3 on
                // the first click.
                mRequestOtpButton.setText(getString(R.string.login_enableApp_otp_request_action, ++mRequestCount, MAX_OTP_REQUESTS));
                requestNewOtp(getPhoneNumber());
            }
        });

        mOtpEditText = findViewById(R.id.otpFormatted);
        mOtpEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mOtpEditText.setTypeface(Typeface.MONOSPACE);
        // TYPE_NULL keeps the system keyboard from opening, so digits arrive only through the
        // NumericKeyboard listener.
        mOtpEditText.setInputType(InputType.TYPE_NULL);
        mOtpEditText.requestFocus();

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {

            private void add(int number) {
                // Presses after the fourth digit are ignored, so mOtp never exceeds OTP_LENGTH.
                if (mOtp.length() < OTP_LENGTH) {
                    mOtp = mOtp + Integer.toString(number);

                    mOtpEditText.setText(mOtp);

                    updateButtonState();

                    // Auto-submits as soon as the fourth digit is entered, without the primary
                    // key.
                    if (mOtp.length() == OTP_LENGTH) {
                        confirmOtpAndEnableApp();
                    }
                }
            }

            private void delete() {
                // Removes the last digit, for example "123" becomes "12". It relies on the delete
                // button being disabled by updateButtonState when mOtp is empty, because substring
                // on an empty string would throw.
                mOtp = mOtp.substring(0, mOtp.length() - 1);

                mOtpEditText.setText(mOtp);

                updateButtonState();
            }

            private void deleteAll() {
                mOtp = "";

                mOtpEditText.setText(mOtp);

                updateButtonState();
            }

            @Override
            public void onNumericPressed(int code, String value, String valueAlt) {
                add(code);
            }

            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onSecondaryLongPressed() {
                deleteAll();
            }

            @Override
            public void onPrimaryPressed() {
                // Submits whatever digits are present, even fewer than four.
                confirmOtpAndEnableApp();
            }

            @Override
            public void onNumericLongPressed(int code, String value, String valueAlt) {
            }
        });
    }

    /**
     * Reset to start the enable process over again.
     */
    private void reset() {
        // Marks the attestation as stale and clears the app's enabled state in the keystore, so
        // the whole enable flow starts over on the next confirm.
        this.refreshAttestation = true;
        EnableAppKeystoreManager.disableApp();
    }

    private void resetOtpView() {
        mOtp = "";
        mOtpEditText.setText("");
        // With mOtp empty this disables both the delete and the confirm key.
        updateButtonState();
        mOtpEditText.requestFocus();
    }

    private void updateButtonState() {
        mKeyboard.getSecondaryButton().setEnabled(mOtp.length() > 0);
        mKeyboard.getPrimaryButton().setEnabled(mOtp.length() > 0);
    }

    private void confirmOtpAndEnableApp() {
        // Blocks a second submission while the task or attestation request runs. resetOtpView,
        // called from enableApp's done, enables the key again.
        mKeyboard.getPrimaryButton().setEnabled(false);

        if (this.refreshAttestation) {
            // the attestation token has to be refreshed before the app can be enabled
            showProgressDialog(getString(R.string.login_enableApp_progress_label));
            mCallback.onRequestAttestation();
        }
        else {
            // enable the app with the current attestation token
            new PrepareAndEnableAppTask().execute(mEnableAppKeystoreManager);
        }
    }

    private void disableOtpRequestButton() {
        mRequestOtpButton.setTextColor(Color.GRAY);
        mRequestOtpButton.setEnabled(false);
    }

    private void enableOtpRequestButton() {
        mRequestOtpButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mRequestOtpButton.setEnabled(true);
    }

    private void startOtpRetryCooldown() {
        // Animates the bar's progress from its maximum down to 0 linearly over
        // OTP_MILLIS_BEFORE_RETRY, so the bar empties as the wait ends.
        mProgressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mProgressBar.getMax(), 0);
        mProgressAnimator.setDuration(OTP_MILLIS_BEFORE_RETRY);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mProgressBar.setVisibility(View.VISIBLE);
                disableOtpRequestButton();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the third request the button stays disabled, which enforces
                // MAX_OTP_REQUESTS.
                if (mRequestCount < MAX_OTP_REQUESTS) {
                    enableOtpRequestButton();
                }

                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mProgressAnimator.start();
    }

    /**
     * Requests a new OTP (SMS) to identify the person trying to enable the
     * application.
     */
    private void requestNewOtp(final String phoneNumber) {
        // Ignores the click while another service call of this fragment is in flight.
        if (isRunning()) {
            return;
        } else {
            running();
        }

        showProgressIndicator();

        LoginService.verifyPhoneNumberAndSendOtp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) {
                String formattedPhoneNumber = PhoneNumberUtils.formatNumber(getPhoneNumber(), MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode());
                DefaultToast.showLongToast(
                    getString(
                        R.string.login_enableApp_otp_sms_sent_label,
                        formattedPhoneNumber == null ? getPhoneNumber() : formattedPhoneNumber
                    )
                );
            }

            @Override
            public void done() {
                super.done();

                stopAndHideProgressIndicator();
                // The cooldown starts once the response has been handled, not when the button is
                // clicked.
                startOtpRetryCooldown();
            }
        }, phoneNumber, Build.MODEL);
    }

    /**
     * Enables the application.
     * This means that the signing key is sent to the server.
     */
    private void enableApp(final String phoneNumber, String otp, String deviceId, String publicKey, String attestationTokenResult, String algorithm) {
        // Shares the running flag with requestNewOtp, so an SMS request and an enable call never
        // overlap.
        if (isRunning()) {
            return;
        } else {
            running();
        }

        showProgressDialog(getString(R.string.login_enableApp_progress_label));

        LoginService.enableApp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) {
                // The key pair is committed in the keystore manager only after the server accepts
                // it, and only then is the host told that the app is enabled.
                mEnableAppKeystoreManager.enableApp();
                mCallback.onAppEnabled();
            }

            @Override
            public void error(NetworkError networkError, Void result) {
                if (networkError.getErrorCode() != null) {
                    switch (networkError.getErrorCode()) {
                        // A wrong code gives a message only. The attestation is kept, so the user
                        // can type the code again without a refresh.
                        case FORBIDDEN:
                            DefaultToast.showLongToast(R.string.login_enableApp_otp_failed_label);
                            break;
                        // Too many failed codes: the enable state is reset and the app logs out
                        // and restarts.
                        case UNAUTHORIZED:
                            DefaultToast.showLongToast(R.string.login_enableApp_otp_failed_limit_label);
                            reset();
                            getMobilbankApplication().logoutAndRestart();
                            break;
                        // Any other error code is treated like an unknown failure, so reset forces
                        // a fresh attestation on the next attempt.
                        default:
                            super.error(networkError, result);
                            DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                            reset();
                            break;
                    }
                }
                else {
                    super.error(networkError, result);
                    DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                    reset();
                }
            }

            @Override
            public void apiException(RestApiException restApiException) {
                super.apiException(restApiException);
                DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                reset();
            }

            @Override
            public void done() {
                super.done();

                // Runs after every outcome: clears the running flag, closes the dialog and empties
                // the code field, which also enables the keys again as needed.
                stopped();
                cancelProgressDialog();
                resetOtpView();
            }
        }, phoneNumber, otp, deviceId, publicKey, attestationTokenResult, algorithm);
    }

    private String getAttestationTokenResult() {
        // Uses a refreshed token when there is one, otherwise the token passed to newInstance.
        return mAttestationTokenResult == null ? getArguments().getString(DATA_ATTESTATION_TOKEN_RESULT) : mAttestationTokenResult;
    }

    private String getPhoneNumber() {
        return getArguments().getString(DATA_PHONENUMBER);
    }

    /**
     * Called by the host after onRequestAttestation succeeds. It clears refreshAttestation so
     * later confirms go straight to the task.
     */
    protected void attestationRefreshed(String attestationTokenResult) {
        this.mAttestationTokenResult = attestationTokenResult;
        this.refreshAttestation = false;

        // we have a new attestation token, enable the app
        new PrepareAndEnableAppTask().execute(mEnableAppKeystoreManager);
    }

    /**
     * Called by the host when the attestation refresh fails; the user is logged out and the app
     * restarts.
     */
    protected void attestationRefreshFailed() {
        cancelProgressDialog();
        DefaultToast.showLongToast(R.string.login_enableApp_failed_attestation_label);
        getMobilbankApplication().logoutAndRestart();
    }

    /**
     * First create the keypair, then enable the application.
     */
    private class PrepareAndEnableAppTask extends AsyncTask<EnableAppKeystoreManager, Void, Boolean> {

        /**
         * Kept from doInBackground so onPostExecute can read the public key and algorithm from the
         * same manager.
         */
        private EnableAppKeystoreManager enableAppKeystoreManager;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.login_enableApp_progress_label));
        }

        @Override
        protected Boolean doInBackground(EnableAppKeystoreManager... enableAppKeystoreManagers) {
            this.enableAppKeystoreManager = enableAppKeystoreManagers[0];
            // Key generation runs off the main thread; its Boolean result decides whether the
            // enable call is made.
            return this.enableAppKeystoreManager.createKeyPair();
        }

        @Override
        protected void onPostExecute(Boolean keyPairCreated) {
            if (!keyPairCreated) {
                cancelProgressDialog();
                DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                return;
            }
            // mOtp is read here, after the key pair exists, so it holds the digits present when
            // the task finishes.
            enableApp(
                getPhoneNumber(),
                mOtp,
                MobilebankApplication.getDeviceId_2(),
                this.enableAppKeystoreManager.getPublicKeyAsString(),
                getAttestationTokenResult(),
                this.enableAppKeystoreManager.getPublicKey().getAlgorithm()
            );
        }
    }
}
