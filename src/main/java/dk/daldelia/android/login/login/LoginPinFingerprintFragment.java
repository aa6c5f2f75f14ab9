/*
 * A login screen that offers fingerprint authentication alongside a four-digit PIN keypad, or a
 * username and password form when no username is stored. onActivityCreated picks the mode from the
 * stored username and creates a FingerprintKeystoreManager that reports back through this
 * fragment's FingerprintAuthentication methods. onResume starts fingerprint listening and onPause
 * cancels it, so each visible period is bracketed by that pair. A successful fingerprint decrypts
 * a payload that goes, after prepareLogin, to LoginService with a private key and device id, while
 * PIN entry goes through actionLogin to preparePinLogin. The fingerprint image and PIN container
 * swap visibility throughout, and mFingerprintExpired and mLockedOut keep PIN deletion from
 * bringing the fingerprint image back once fingerprint use has failed.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.FingerprintImageView;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;

import java.security.PrivateKey;

import org.joda.time.DateTime;

public class LoginPinFingerprintFragment extends AbstractLoginFragment implements FingerprintAuthentication {

    private TextView mPasswordTextView = null;
    private TextView mUsernameTextView = null;
    private CheckBox mRememberCheckbox = null;

    /**
     * The four PIN digit views, looked up in both modes because resetInputFields clears them on
     * every login attempt or failure.
     */
    private TextView[] mPincodes;
    /**
     * Index of the next digit to fill, from 0 to 4; shared by the keypad listener and
     * resetInputFields, which sets it back to 0.
     */
    private int mCurrentPinPosition = 0;
    /**
     * Controls that setEnabled re-enables on reset: the login button in form mode, or the numeric
     * keyboard in PIN mode.
     */
    private View[] mButtons;
    /**
     * Set once fingerprint login can no longer be used on this screen; together with mLockedOut it
     * decides whether delete() may show the fingerprint image again.
     */
    private boolean mFingerprintExpired = false;
    private boolean mLockedOut = false;
    /**
     * Last toast from showNonStackableToast, kept so a new one is shown only after it has left the
     * screen.
     */
    private Toast mToast;
    /**
     * Stored username; PIN login uses it, and after fingerprint login it keys the remembered user
     * and the failed-login counter.
     */
    private String mUsername;
    private FingerprintImageView mFingerprintImage;
    private FingerprintKeystoreManager mFingerprintKeystoreManager;
    private TextView mHeaderTextview;
    private View mPincodeContainer;

    private Callback mListener;

    public static LoginPinFingerprintFragment newInstance() {
        return new LoginPinFingerprintFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement Callback; any other context makes this cast throw
        // ClassCastException.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fingerprint_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        mUsernameTextView = (TextView) view.findViewById(R.id.username);
        mPasswordTextView = (TextView) view.findViewById(R.id.password);

        final TransformationMethod method = mPasswordTextView.getTransformationMethod();
        // Masking is forced unless the view already uses exactly PasswordTransformationMethod, so
        // a subclass would be replaced by a plain instance.
        if (method == null || !(method.getClass().equals(PasswordTransformationMethod.class))) {
            mPasswordTextView.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Restrict the length of the SSN input field.
        mUsernameTextView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getBankConfiguration().getSSNLenght())
        });

        mRememberCheckbox = (CheckBox) view.findViewById(R.id.checkBoxRememberMe);

        View loginBtn = view.findViewById(R.id.loginButton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLogin();
            }
        });

        // An empty default means no user is remembered, which selects the username and password
        // form below.
        mUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");

        // A remembered user gets the PIN keypad instead of the login button, and the box stays
        // checked so the user is still remembered after logging in.
        if (!TextUtils.isEmpty(mUsername)) {
            loginBtn.setVisibility(View.GONE);
            setupPincodeView(view, mUsername);
            mRememberCheckbox.setChecked(true);
        } else {
            setValues();

            mButtons = new View[]{loginBtn};

            mRememberCheckbox.setChecked(false);
        }

        mPincodes = getPincodes();

        mFingerprintImage = (FingerprintImageView) findViewById(R.id.login_fingerprint_image);
        mHeaderTextview = (TextView) findViewById(R.id.login_header_title);
        mPincodeContainer = findViewById(R.id.login_pincode_container);

        // Starts with the fingerprint image visible and the PIN container hidden.
        showFingerprintImage();

        // Created after the views are found because its callbacks immediately touch
        // mFingerprintImage and mHeaderTextview.
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts listening on every resume; onPause cancels it, so listening happens only while
        // the fragment is visible.
        mFingerprintKeystoreManager.loginFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();

        mFingerprintKeystoreManager.doCancel();
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String error) {
        DefaultToast.showShortToast(error);
    }

    @Override
    public void onFingerprintProcessFailed(String error) {
        promptPinAndFingerprintLoginEnable();
    }

    @Override
    public void onAuthenticationFailed(String error) {
        showFingerprintImage();
        mFingerprintImage.animateError();

        showNonStackableToast(error);
    }

    @Override
    public void onAuthenticationError(int errorCode, String error) {
        // Cancellation, which doCancel in onPause or promptPinAndFingerprintLoginEnable can cause,
        // is ignored so the screen does not change. Lockout sets mLockedOut and then, like every
        // other code, falls through to the shared handling below.
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                return;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                mLockedOut = true;
        }

        // Any non-cancel error switches to PIN entry and asks the user to confirm with the PIN.
        hideFingerprintImage();

        DefaultToast.showShortToast(error);

        mHeaderTextview.setText(R.string.login_fingerprint_confirmpin_label);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, String helpString) {
        showFingerprintImage();
        mFingerprintImage.animateWarning();

        showNonStackableToast(helpString);
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption() {
        // NOOP
    }

    /**
     * Decryption follows the unlocked key; a null payload means the stored fingerprint data cannot
     * be used, so the user is sent to PIN entry and asked to re-enable fingerprint login.
     */
    @Override
    public void onAuthenticationSucceededAwaitingDecryption() {
        showFingerprintImage();
        mFingerprintImage.animateSuccess();

        FingerprintPayload fingerprintPayload = mFingerprintKeystoreManager.decryptPayload();
        if (fingerprintPayload == null) {
            promptPinAndFingerprintLoginEnable();
        } else {
            PrivateKey privateKey = mFingerprintKeystoreManager.getPrivateKey();

            prepareFingerprintLogin(fingerprintPayload, privateKey);
        }
    }

    private void showNonStackableToast(String message) {
        // Shows a new toast only if none from here is currently on screen, so rapid help and
        // failure messages during scanning don't pile up.
        if (mToast == null || !mToast.getView().isShown()) {
            mToast = DefaultToast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * The name field is clickable only when a stored name exists; both it and the change-user
     * image ask the host to confirm resetting the user.
     */
    private void setupCustomerNameView(String customerName, TextView customerNameField) {
        if (!TextUtils.isEmpty(customerName)) {
            customerNameField.setClickable(true);
            customerNameField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.confirmResetUser();
                }
            });
            customerNameField.setText(customerName);
        } else {
            customerNameField.setClickable(false);
        }

        ImageView changeUserBtn = (ImageView) findViewById(R.id.login_change_user_image);
        changeUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.confirmResetUser();
            }
        });
    }

    private void loginWithFingerprint(FingerprintPayload payload, PrivateKey privateKey) {
        // running() here and stopped() in done() bracket the request.
        running();
        showProgressDialog(R.string.login_loading_label);

        LoginService.loginWithFingerprintToken(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(UserAndAgreement[] value) {
                // Only a non-empty result updates the last-logon toast and the remembered user;
                // setupAgreement is called in every case, possibly with null.
                if (value != null && value.length != 0) {
                    DateTime lastLogon = value[0].getLastLogon();
                    if (lastLogon != null) {
                        String text = getString(
                                R.string.login_previousLogin_label_android,
                                MobilebankConfiguration
                                        .getInstance()
                                        .formatDate(lastLogon.toDate()),
                                MobilebankConfiguration
                                        .getInstance()
                                        .formatTime(lastLogon.toDate())
                        );

                        DefaultToast.createText(getActivity(), text, Toast.LENGTH_LONG).show();
                    }

                    // Resets the failed-login counter stored under the key built by
                    // getLastLoginCountKey.
                    if (isRememberUser()) {
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                editor.putInt(getLastLoginCountKey(mUsername), 0);
                            }
                        });
                    }

                    // Stores the stored username with the user name returned by the server,
                    // honouring the remember box.
                    rememberUser(mUsername, value[0].getUserName(), isRememberUser());
                }

                MobilebankApplication.getMobilbankApplication().setCurrentLoginMethod(LoginMethod.BIOMETRIC);
                AbstractService.getSessionHandler().setLoginType(LoginType.SSN);

                setupAgreement(value);
            }

            @Override
            public void error(NetworkError error, UserAndAgreement[] alternateReturnValue) {
                // Every error first resets the PIN inputs and closes the progress dialog.
                loginFailed();

                if (error.getErrorCode() != null) {
                    // UNAUTHORIZED falls back to PIN entry with the re-enable prompt unless the
                    // host is gone; FORBIDDEN disables fingerprint login and asks the host to
                    // reset to PIN login; any other code, or none, restarts fingerprint listening
                    // and applies the default error handling.
                    switch (error.getErrorCode()) {
                        case UNAUTHORIZED:
                            if (mListener == null) {
                                return;
                            }

                            promptPinAndFingerprintLoginEnable();
                            break;
                        case FORBIDDEN:
                            FingerprintKeystoreManager.disableFingerprintLogin();
                            if (mListener != null) {
                                mListener.fingerPrintFailedResetToPinLogin(error.getMessage());
                            }
                            break;

                        default:
                            mFingerprintKeystoreManager.loginFingerprint();
                            super.error(error, alternateReturnValue);
                            break;
                    }
                } else {
                    mFingerprintKeystoreManager.loginFingerprint();
                    super.error(error, alternateReturnValue);
                }
            }

            @Override
            public void apiException(RestApiException ex) {
                super.apiException(ex);

                loginFailed();

                LoginApiExceptionWrapper wrapper = new LoginApiExceptionWrapper(ex);
                // Only the token-renewal type leads to the re-enable prompt; other API exceptions
                // get the default handling and the input reset alone.
                if (wrapper.getApiExceptionType() == LoginApiExceptionWrapper.LoginApiExceptionType.TOKEN_RENEWAL_NEEDED) {
                    promptPinAndFingerprintLoginEnable();
                }
            }

            @Override
            public void done() {
                super.done();

                stopped();
            }

            // Concatenates the lastLoginFailedCount key name with the username, giving one counter
            // per user.
            private String getLastLoginCountKey(String username) {
                return PreferenceUtils.PreferenceKeys.lastLoginFailedCount.name() + username;
            }
        }, payload, MobilebankApplication.getDeviceId_2(), privateKey);
    }

    /**
     * Marks fingerprint as expired, stops listening, shows the PIN entry and asks the host to open
     * its dialog; it uses mListener directly, so a host must be attached.
     */
    private void promptPinAndFingerprintLoginEnable() {
        mFingerprintExpired = true;

        mFingerprintKeystoreManager.doCancel();

        hideFingerprintImage();

        mHeaderTextview.setText(R.string.login_fingerprint_confirmpin_label);

        mListener.fingerPrintFailedOpenDialog();
    }

    /**
     * Stops the blink on vPast and starts an endless fade on v, from alpha 0 to 1 and back, 1300
     * ms per pass, marking the current digit.
     */
    private void showPincodeContainer(View v, View vPast) {
        clearPincodeAnimation(vPast);

        Animation mAnimation = new AlphaAnimation(0, 1);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setDuration(1300);

        v.setVisibility(View.VISIBLE);
        v.startAnimation(mAnimation);
    }

    /**
     * Hides the whole PIN container, not only v.
     */
    private void hidePincodeContainer(View v) {
        clearPincodeAnimation(v);
        mPincodeContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The visibility check keeps repeated calls from replaying the show animation; this and
     * hideFingerprintImage keep the image and PIN container mutually exclusive.
     */
    private void showFingerprintImage() {
        if (mFingerprintImage.getVisibility() != View.VISIBLE) {
            mPincodeContainer.setVisibility(View.INVISIBLE);
            mFingerprintImage.setVisibility(View.VISIBLE);
            mFingerprintImage.animateShow();
        }
    }

    private void hideFingerprintImage() {
        if (mFingerprintImage.getVisibility() == View.VISIBLE) {
            mFingerprintImage.animateClear();
            mFingerprintImage.setVisibility(View.INVISIBLE);
            mPincodeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void clearPincodeAnimation(View v) {
        v.clearAnimation();
        v.setAnimation(null);
    }

    /**
     * Switches to PIN mode: the form fields and checkbox are hidden, and the customer name header
     * and numeric keypad are shown.
     */
    private void setupPincodeView(final View root, final String username) {
        mUsernameTextView.setVisibility(View.GONE);
        mPasswordTextView.setVisibility(View.GONE);
        mRememberCheckbox.setVisibility(View.GONE);

        TextView customerNameField = (TextView) getView().findViewById(R.id.login_text_header);
        setupCustomerNameView(
                PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null),
                customerNameField
        );

        root.findViewById(R.id.pincodeContainer).setVisibility(View.VISIBLE);

        final TextView pin1 = (TextView) root.findViewById(R.id.pin1);

        pin1.setEnabled(true);
        // TYPE_NULL keeps the system soft keyboard from opening, so digits arrive only through
        // NumericKeyboard.
        pin1.setInputType(InputType.TYPE_NULL);
        pin1.requestFocus();

        final NumericKeyboard keyboard = (NumericKeyboard) root.findViewById(R.id.numericKeyboard);

        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.setVisibility(View.VISIBLE);

        mButtons = new View[]{keyboard};

        keyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            // Digit views pin1 to pin4, in entry order.
            final TextView[] inputViews;
            // Typed digits, one per view; a slot is overwritten when its position is filled again,
            // and delete leaves the old value in place.
            final char[] chars;

            {
                inputViews = new TextView[4];

                inputViews[0] = pin1;
                inputViews[1] = (TextView) root.findViewById(R.id.pin2);
                inputViews[2] = (TextView) root.findViewById(R.id.pin3);
                inputViews[3] = (TextView) root.findViewById(R.id.pin4);

                chars = new char[inputViews.length];
            }

            // Steps back one digit. Example from position 2: pin3 is disabled, the blink moves
            // from pin3 to pin2, the position becomes 1 and pin2 is cleared and focused. Going
            // back to position 0 while fingerprint is still usable instead hides the container and
            // shows the fingerprint image.
            private void delete() {
                if (mCurrentPinPosition > 0) {
                    if (mCurrentPinPosition < inputViews.length) {
                        inputViews[mCurrentPinPosition].setEnabled(false);
                    }

                    if (mCurrentPinPosition - 1 == 0 && !mFingerprintExpired && !mLockedOut) {
                        hidePincodeContainer(inputViews[mCurrentPinPosition - 1]);

                        showFingerprintImage();
                    } else {
                        showPincodeContainer(inputViews[mCurrentPinPosition - 1], inputViews[mCurrentPinPosition]);
                        hideFingerprintImage();
                    }

                    mCurrentPinPosition--;

                    inputViews[mCurrentPinPosition].setText("");
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();
                }

                enableButtons();
            }

            // Runs only with all four digits entered, since the primary button is enabled only at
            // position 4 and the fourth digit triggers it directly; actionLogin then resets the
            // inputs.
            private void doLogin() {
                enableButtons();

                String pin = new String(chars);
                actionLogin(username, pin);
            }

            private void enableButtons() {
                // Delete is enabled once a digit is entered, login only when all four are filled.
                keyboard.getSecondaryButton().setEnabled(mCurrentPinPosition > 0);
                keyboard.getPrimaryButton().setEnabled(mCurrentPinPosition >= inputViews.length);
            }

            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onSecondaryLongPressed() {

            }

            @Override
            public void onPrimaryPressed() {
                doLogin();
            }

            @Override
            public void onNumericPressed(int number, String label, String alphaLabel) {
                if (mCurrentPinPosition < inputViews.length) {
                    chars[mCurrentPinPosition] = String.valueOf(number).charAt(0);
                    inputViews[mCurrentPinPosition].setText(".");
                    inputViews[mCurrentPinPosition].setEnabled(false);

                    if (mCurrentPinPosition + 1 != inputViews.length) {
                        showPincodeContainer(inputViews[mCurrentPinPosition + 1], inputViews[mCurrentPinPosition]);

                        if (mCurrentPinPosition + 1 > 0 && mFingerprintImage.getVisibility() == View.VISIBLE) {
                            hideFingerprintImage();
                        }
                    }

                    mCurrentPinPosition++;
                }

                if (mCurrentPinPosition < inputViews.length) {
                    inputViews[mCurrentPinPosition].setInputType(InputType.TYPE_NULL);
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();

                    enableButtons();
                } else {
                    doLogin();
                }
            }

            @Override
            public void onNumericLongPressed(int number, String label, String alphaLabel) {

            }
        });
    }

    void setValues() {
        // Only in debuggable builds, fills the form with the test-user credentials from resources.
        if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            mPasswordTextView.setText(getResources().getString(R.string.testuser_password));
            mUsernameTextView.setText(getResources().getString(R.string.testuser_username));
        }
    }

    /**
     * Form path; both fields are trimmed before login.
     */
    void actionLogin() {
        actionLogin(mUsernameTextView.getText().toString().trim(), mPasswordTextView.getText().toString().trim());
    }

    /**
     * Inputs are reset before the attempt starts; the parameter mUsername shadows the field, which
     * is left unchanged.
     */
    void actionLogin(String mUsername, String mPassword) {
        resetInputFields();
        preparePinLogin(mUsername, mPassword);
    }

    /**
     * The username and password fields are always toggled along with each view in elements.
     */
    void setEnabled(boolean enabled, View[] elements) {
        mUsernameTextView.setEnabled(enabled);
        mPasswordTextView.setEnabled(enabled);

        for (View element : elements) {
            element.setEnabled(enabled);
        }
    }

    /**
     * The fingerprint request is sent only after prepareLogin reports success.
     */
    void prepareFingerprintLogin(final FingerprintPayload fingerprintPayload, final PrivateKey privateKey) {
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                loginWithFingerprint(fingerprintPayload, privateKey);
            }
        });
    }

    private TextView[] getPincodes() {
        final TextView[] originalPins = new TextView[4];

        originalPins[0] = (TextView) getView().findViewById(R.id.pin1);
        originalPins[1] = (TextView) getView().findViewById(R.id.pin2);
        originalPins[2] = (TextView) getView().findViewById(R.id.pin3);
        originalPins[3] = (TextView) getView().findViewById(R.id.pin4);

        return originalPins;
    }

    /**
     * Shows the fingerprint image, clears all digits and their blink, leaves only pin1 enabled and
     * focused, and if entry was under way moves the blink from the last filled digit back to pin1.
     * It then sets the position to 0, closes the progress dialog and re-enables the controls.
     */
    private void resetInputFields() {
        showFingerprintImage();

        for (TextView pin : mPincodes) {
            pin.setText("");
            clearPincodeAnimation(pin);
            pin.setEnabled(false);
        }

        mPincodes[0].setEnabled(true);
        mPincodes[0].requestFocus();

        if (mCurrentPinPosition > 0) {
            showPincodeContainer(mPincodes[0], mPincodes[mCurrentPinPosition - 1]);
        }

        mCurrentPinPosition = 0;

        cancelProgressDialog();

        setEnabled(true, mButtons);

        // disable delete button
        ((NumericKeyboard) findViewById(R.id.numericKeyboard)).getSecondaryButton().setEnabled(false);
    }

    /**
     * Host contract: the activity attaching this fragment must implement these in addition to
     * LoginCallback.
     */
    interface Callback extends LoginCallback {

        void fingerPrintFailedOpenDialog();

        void fingerPrintFailedResetToPinLogin(String error);

        void confirmResetUser();
    }

    @Override
    void loginFailed() {
        resetInputFields();
    }

    @Override
    boolean isRememberUser() {
        return mRememberCheckbox.isChecked();
    }

    @Override
    void resetRememberUser() {
        mRememberCheckbox.setChecked(false);
    }

    /**
     * Clearing application data also turns off fingerprint login.
     */
    @Override
    public void clearApplicationData() {
        super.clearApplicationData();

        // Disable fingerprint login as well.
        FingerprintKeystoreManager.disableFingerprintLogin();
    }
}
