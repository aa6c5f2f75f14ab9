/*
 * Runs a Norwegian login screen with three paths: mobile BankID (typed on a numeric keyboard, then
 * polled), a web BankID flow hosted in a WebView, and SSN plus passcode. A ViewSwitcher holds a
 * type selector as child 0 and a login form as child 1, which setupLoginTypeView configures for
 * the chosen type. For mobile BankID, a prepare call shows a merchant reference, then a Timer runs
 * LoginTimerTask, which posts bankIdMobileCollect to a Handler and reschedules itself on retry
 * answers up to a limit. For the web flow, the WebView client catches a custom-scheme status URL
 * and on success runs prepareLogin, then bankId2Collect. Successful paths store remember-me
 * preferences and show a PIN question or call setupAgreement.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.NetworkErrorUnknown;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.LogonBankIdMobileRequest;
import dk.daldelia.android.login.login.model.LogonBankIdMobileStatus;
import dk.daldelia.android.login.login.model.LogonPrepareBankIdMobile;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.ui.NumericInputEditText;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpHeaders;

public class LoginFragmentNO extends AbstractLoginFragment {

    private static final String TAG = LoginFragmentNO.class.getSimpleName();

    /**
     * Wait before the first collect poll of a mobile BankID login, in milliseconds (8000).
     */
    private static final long BANKID_INITIAL_DELAY = 8 * 1000; // 8 seconds
    /**
     * Upper bound for LoginTimerTask.count. A retry is scheduled only while count < 40, so polls
     * after the first can add at most 40 × 3000 ms, which is 120 seconds on top of the initial
     * delay.
     */
    private static final long BANKID_RETRY_COUNT = 40L; // 40 * 3 seconds
    private static final long BANKID_RETRY_DELAY = 3 * 1000;
    Button mButtonBankId = null;
    Button mButtonBankId2 = null;
    Button mButtonSSN = null;
    Button mButtonNO = null;
    Button mButtonOK = null;
    ScrollView mScrollView = null;
    /**
     * User name loaded from preferences. When it is non-empty, focus and delete routing skip the
     * SSN or mobile field, and an 11-character value is shown masked in the SSN widget.
     */
    String mSavedUsername = null;
    private BankConfiguration conf = MobilebankConfiguration.getInstance();
    /**
     * Entry page of the web BankID flow, built from the configured base URL and bank name when the
     * fragment is constructed.
     */
    private final String bankId2Url = conf.getBaseURL() + "/" + conf.getName() + "/logon/bankidjs/getLogonWebClient/v1";
    /**
     * Arguments key, prefixed with the class name so it stays distinct from other keys in the
     * bundle.
     */
    private static final String DATA_LOGIN_TYPE = LoginFragmentNO.class.getName() + "DATA_LOGIN_TYPE";

    /**
     * Daemon timer created for each mobile BankID prepare. It is cancelled when a collect ends
     * without a retry, or when the user cancels.
     */
    private Timer mTimer = null;

    private LoginType mLoginType;
    private LoginTimerTask mLoginTimerTask;
    private NumericKeyboard mKeyboard;
    private View mLoginTypeSSN;
    private View mLoginTypeBankId;
    private View mLoginTypeBankId2;
    private WebView bankIdWebView;
    private TextView mLoginText;

    private NumericInputEditText mBankIdBirthdayWidget, mBankIdSSNWidget;
    private NumericInputEditText mPasscodeWidget;
    private NumericInputEditText mSSNWidget;
    private View mPinQuestion;
    private Callback mCallback;
    private ViewSwitcher mViewSwitcher;
    /**
     * True while setupLoginTypeView prefills the widgets. Appending a stored birthday makes the
     * widget valid, and its listener clicks the primary button; this flag stops that click from
     * starting a BankID prepare.
     */
    private boolean settingUpView;
    CheckBox mCheckboxRemember = null;
    /**
     * Set by cancelledByUser() and cleared at the start of each prepare. A LoginTimerTask that has
     * already been scheduled checks it and then does nothing.
     */
    private boolean cancelledByUser = false;

    /**
     * With empty arguments getLoginType returns null, so unless a login method was remembered the
     * selector (child 0) stays shown.
     */
    public static LoginFragmentNO getInstance() {
        LoginFragmentNO me = new LoginFragmentNO();
        me.setArguments(new Bundle());
        return me;
    }

    /**
     * The type passed here is used only when preferences hold no remembered login method.
     */
    public static LoginFragmentNO getInstance(LoginType loginType) {
        LoginFragmentNO me = new LoginFragmentNO();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_LOGIN_TYPE, loginType);
        me.setArguments(arguments);
        return me;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback; otherwise this cast throws ClassCastException
        // when the fragment attaches.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.login_prepare_fragment_no, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCheckboxRemember = (CheckBox) findViewById(R.id.checkBoxRememberMe);
        mLoginTypeBankId = findViewById(R.id.loginTypeBankId);
        mLoginTypeBankId2 = findViewById(R.id.loginTypeBankId2);
        mLoginText =(TextView) findViewById(R.id.loginLabel);
        mPinQuestion = findViewById(R.id.pinQuestion);
        mLoginTypeSSN = findViewById(R.id.loginTypeSSN);
        bankIdWebView = (WebView) findViewById(R.id.fragmentWebView);
        mButtonBankId = (Button) findViewById(R.id.buttonBankId);
        mButtonBankId2 = (Button) findViewById(R.id.buttonBankId2);
        mButtonSSN = (Button) findViewById(R.id.buttonSSN);
        mButtonNO = (Button) findViewById(R.id.buttonNO);
        mButtonOK = (Button) findViewById(R.id.buttonOK);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);

        // Child 0 of the switcher is the type selector and child 1 is the login form; showNext,
        // showPrevious and setDisplayedChild(1) rely on that order.
        mViewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewSwitcher);

        mButtonBankId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoginType(LoginType.BANKID_NO);
            }
        });

        mButtonBankId2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoginType(LoginType.BANKID2_NO);
            }
        });

        mButtonSSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoginType(LoginType.SSN);
            }
        });

        mButtonNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declines the PIN question and goes on to agreement setup with the agreements
                // stored by a collect call.
                setupAgreement(mAgreements);
            }
        });

        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts the PIN question and passes PIN setup to the listener.
                mListener.onMustChangePin(null);
            }
        });

        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        // The secondary key works as delete; both keys stay disabled until the input listeners
        // enable them.
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.getSecondaryButton().setEnabled(false);
        mKeyboard.getPrimaryButton().setEnabled(false);
        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            @Override
            public void onNumericPressed(int value, String c, String c2) {
                // Digits go to whichever widget getWidgetForInput picks, so typing moves on from
                // the first field to the second once the first is valid.
                getWidgetForInput().appendValue(String.valueOf(value));
                getWidgetForInput().requestFocus();
            }

            @Override
            public void onNumericLongPressed(int value, String c, String c2) {
            }

            @Override
            public void onPrimaryPressed() {
                // A saved user name takes priority over whatever is in the SSN widget.
                String username = mSavedUsername != null ? mSavedUsername : mSSNWidget.getInput();
                if (LoginType.SSN == mLoginType) {
                    preparePinLogin(username, mPasscodeWidget.getInput());
                }
                else if (!settingUpView) {
                    bankIdMobileLoginPrepare(new LogonBankIdMobileRequest(mBankIdBirthdayWidget.getInput(), mBankIdSSNWidget.getInput()));
                }
            }

            @Override
            public void onSecondaryPressed() {
                // Deletes from the second field until it is empty, then from the first (see
                // getInputForDelete).
                NumericInputEditText input = getInputForDelete();
                input.delete();
                input.requestFocus();
            }

            @Override
            public void onSecondaryLongPressed() {
                // A long press on delete clears every field and restores the masked saved user
                // name.
                resetAllInput();
            }
        });

        mSSNWidget = (NumericInputEditText) findViewById(R.id.ssnWidget);
        mSSNWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Delete is enabled only while the field holds at least one character.
                mKeyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        mPasscodeWidget = (NumericInputEditText) findViewById(R.id.passcodeWidget);
        mPasscodeWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // A valid passcode submits at once by clicking the primary key. When accessibility
                // is on, the screen scrolls to the bottom instead, so the user submits on purpose.
                boolean valid = mPasscodeWidget.isInputValid();
                mKeyboard.getPrimaryButton().setEnabled(valid);
                if (valid) {
                    if (!AccessibilityHelper.isAccessibilityEnabled(getContext())) {
                        mKeyboard.getPrimaryButton().callOnClick();
                    }
                    else {
                        mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                    }
                }
            }
        });
        // The birthday is the last field of the mobile BankID form; once valid it submits the same
        // way as the passcode.
        mBankIdBirthdayWidget = (NumericInputEditText) findViewById(R.id.bankIdBirthdayWidget);
        mBankIdBirthdayWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                boolean valid = mBankIdBirthdayWidget.isInputValid();
                mKeyboard.getPrimaryButton().setEnabled(valid);
                if (valid) {
                    if (!AccessibilityHelper.isAccessibilityEnabled(getContext())) {
                        mKeyboard.getPrimaryButton().callOnClick();
                    }
                    else {
                        mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                    }
                }
            }
        });
        mBankIdSSNWidget = (NumericInputEditText) findViewById(R.id.bankIdSSNWidget);
        mBankIdSSNWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                mKeyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        // A remembered login method from preferences overrides the type given in the arguments.
        String loginTypeString = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.loginMethod, null);
        mLoginType = LoginType.valueOfNullSafe(loginTypeString);
        mSavedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);

        if (mLoginType == null) {
            // Not remembered
            mLoginType = getLoginType();
        }

        // Sets which BankID button shows before the form is configured, so a restored BANKID2_NO
        // form starts from a blank WebView.
        setupBankIdType();
        if (mLoginType != null) {
            // Inject login type
            setupLoginTypeView();
            // Skips the selector and shows the form straight away, with no slide animation.
            mViewSwitcher.setDisplayedChild(1);
        }

        setupLoginText();
        getWidgetForInput().requestFocus();
    }

    private void setupBankIdType() {
        // When web BankID is enabled the mobile BankID button is hidden. The WebView is stopped
        // and set to about:blank so an earlier page does not remain.
        if(LoginConfigurationProvider.getLoginConfiguration().getLoginState().isNOBankId2Enabled()) {
            mButtonBankId.setVisibility(View.GONE);
            mButtonBankId2.setVisibility(View.VISIBLE);

            bankIdWebView.stopLoading();
            bankIdWebView.loadUrl("about:blank");
        } else {
            mButtonBankId.setVisibility(View.VISIBLE);
            mButtonBankId2.setVisibility(View.GONE);
        }
    }


    private void setupLoginText() {
        // For this login state the alternative label is shown only when no user name is saved.
        if (LoginConfigurationProvider.getLoginConfiguration().getLoginState().equals(LoginState.EIKACREDIT)) {
            final String savedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
            if (TextUtils.isEmpty(savedUsername)) {
                mLoginText.setText(R.string.login_page_eikaCredit_naf_two_label);
            }
        }
    }

    /**
     * Picks the widget that receives typed digits. Example for SSN: with no saved user name and an
     * incomplete SSN, digits go to mSSNWidget; once the SSN is valid, or if a user name is saved,
     * they go to mPasscodeWidget. Mobile BankID uses the mobile-number and birthday widgets the
     * same way. Any type other than BANKID_NO uses the SSN branch.
     */
    private NumericInputEditText getWidgetForInput() {
        if (LoginType.BANKID_NO == mLoginType) {
            if (!mBankIdSSNWidget.isInputValid() && TextUtils.isEmpty(mSavedUsername)) {
                return mBankIdSSNWidget;
            } else {
                return mBankIdBirthdayWidget;
            }
        } else {
            if (!mSSNWidget.isInputValid() && TextUtils.isEmpty(mSavedUsername)) {
                return mSSNWidget;
            } else {
                return mPasscodeWidget;
            }
        }
    }

    /**
     * Unlike input routing, deletion goes by emptiness: it stays on the second field while that
     * field has content, and it never falls back to the first field when a user name is saved.
     */
    private NumericInputEditText getInputForDelete() {
        if (LoginType.BANKID_NO == mLoginType) {
            if (TextUtils.isEmpty(mBankIdBirthdayWidget.getInput()) && TextUtils.isEmpty(mSavedUsername)) {
                return mBankIdSSNWidget;
            }
            else {
                return mBankIdBirthdayWidget;
            }
        }
        else {
            if (TextUtils.isEmpty(mPasscodeWidget.getInput()) && TextUtils.isEmpty(mSavedUsername)) {
                return mSSNWidget;
            }
            else {
                return mPasscodeWidget;
            }
        }
    }

    /**
     * Clears all four widgets, whatever login type is active.
     */
    private void resetAllInput() {
        mSSNWidget.resetInput();
        mPasscodeWidget.resetInput();

        mBankIdSSNWidget.resetInput();
        mBankIdBirthdayWidget.resetInput();

        // An 11-character saved user name is shown as its first 6 characters plus five asterisks,
        // e.g. "12345678901" becomes "123456*****". The checkbox is hidden because the user is
        // already remembered.
        if (mSavedUsername != null && mSavedUsername.length() == 11) {
            String prefilledSsn = mSavedUsername.substring(0, 6) + "*****";
            mSSNWidget.appendValue(prefilledSsn);
            mCheckboxRemember.setVisibility(View.INVISIBLE);
        }
        getWidgetForInput().requestFocus();
    }

    /**
     * Clears old input before switching type, then slides from the selector to the form.
     */
    private void setLoginType(LoginType loginType) {
        resetAllInput();
        this.mLoginType = loginType;
        setupLoginTypeView();
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
        mViewSwitcher.showNext();
        getWidgetForInput().requestFocus();
    }

    /**
     * Returns null when the fragment was made with the no-argument getInstance.
     */
    private LoginType getLoginType() {
        return (LoginType) getArguments().getSerializable(DATA_LOGIN_TYPE);
    }

    @Override
    void rememberUser(final String mobileNumber, final String userName, final boolean remembered) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (remembered) {
                    editor.putString(PreferenceUtils.PreferenceKeys.loginMethod.name(), mLoginType.name());
                } else {
                    editor.remove(PreferenceUtils.PreferenceKeys.loginMethod.name());
                }
            }
        });
        super.rememberUser(mobileNumber, userName, remembered);
    }

    /**
     * Returns at once when no type is chosen. Otherwise it prefills the mobile BankID fields from
     * stored preferences and ticks the checkbox when a user name is saved, then shows only the
     * widgets for the current type.
     */
    private void setupLoginTypeView() {
        if (mLoginType == null) {
            return;
        }
        settingUpView = true;

        mBankIdBirthdayWidget.appendValue(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.birthDay, null));
        mBankIdSSNWidget.appendValue(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.mobileNumber, null));
        mCheckboxRemember.setChecked(!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null)));

        switch (mLoginType) {
            case BANKID_NO:
                mLoginTypeBankId.setVisibility(View.VISIBLE);
                mLoginTypeBankId2.setVisibility(View.GONE);
                mLoginTypeSSN.setVisibility(View.GONE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.VISIBLE);
                mCheckboxRemember.setVisibility(View.VISIBLE);
                break;

            case BANKID2_NO:
                mLoginTypeBankId.setVisibility(View.GONE);
                mLoginTypeBankId2.setVisibility(View.VISIBLE);
                mLoginTypeSSN.setVisibility(View.GONE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.GONE);
                mCheckboxRemember.setVisibility(View.GONE);

                // The web flow needs no keyboard or checkbox; it loads the BankID page into the
                // WebView.
                initializeWebViewAndLoadWebviewStart();
                break;

            case SSN:
                mLoginTypeBankId.setVisibility(View.GONE);
                mLoginTypeBankId2.setVisibility(View.GONE);
                mLoginTypeSSN.setVisibility(View.VISIBLE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.VISIBLE);
                mCheckboxRemember.setVisibility(View.VISIBLE);
                break;
        }

        // Runs after the switch, so a masked saved user name always replaces SSN input and hides
        // the checkbox, whichever type is set.
        if (mSavedUsername != null && mSavedUsername.length() == 11) {
            String prefilledSsn = mSavedUsername.substring(0, 6) + "*****";
            mSSNWidget.resetInput();
            mSSNWidget.appendValue(prefilledSsn);
            mCheckboxRemember.setVisibility(View.GONE);
        }

        settingUpView = false;
    }

    /**
     * Clears any earlier cancel, runs the shared prepareLogin, then asks the mobile BankID service
     * to prepare. On success the merchant reference is shown through the Callback and the first
     * collect poll is scheduled. done() always calls stopped() and closes the progress dialog.
     */
    private void bankIdMobileLoginPrepare(final LogonBankIdMobileRequest logonBankIdMobileRequest) {
        cancelledByUser = false;
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                LoginService.bankIdMobilPrepare(new AbstractResponseListener<LogonPrepareBankIdMobile>(LoginFragmentNO.this) {
                    @Override
                    public void success(LogonPrepareBankIdMobile logonPrepareBankIdMobile) {
                        setupMerchantReference(logonPrepareBankIdMobile.getMerchantReference());
                        // A new task starts with count 0, which resets the retry budget for this
                        // login.
                        mLoginTimerTask = new LoginTimerTask();
                        // A daemon timer thread does not keep the process alive; its tasks only
                        // post work back through a Handler.
                        mTimer = new Timer(true);
                        mTimer.schedule(mLoginTimerTask, BANKID_INITIAL_DELAY);
                        setIsWaitingFor3rdPartyApp(true);
                    }

                    @Override
                    public void done() {
                        super.done();
                        stopped();
                        cancelProgressDialog();
                    }
                }, logonBankIdMobileRequest);
            }
        });
    }

    /**
     * Marks the app as waiting for a third party before prepareLogin, then collects the web BankID
     * result.
     */
    private void bankId2LoginPrepare() {
        cancelledByUser = false;
        setIsWaitingFor3rdPartyApp(true);
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                bankId2Collect();
            }
        });
    }

    /**
     * The host activity shows the reference in its BankID progress dialog.
     */
    private void setupMerchantReference(final String reference) {
        mCallback.showBankIdNoProgressDialog(reference);
    }

    /**
     * Sends one collect request. Success fetches agreements and finishes login. A BANKID_RETRY API
     * exception schedules another LoginTimerTask while the budget lasts. Cancelling is disabled
     * during the request and enabled again only when a retry is scheduled.
     */
    private void bankIdMobileCollect() {
        final LoginFragmentNO fragment = this;
        running();
        mCallback.userMayCancel(false);
        LoginService.bankIdMobilCollect(new AbstractResponseListener<LogonBankIdMobileStatus>(this) {
            // Each collect call has its own listener, so this flag tells done() whether a
            // follow-up poll is pending and the timer must keep running.
            private boolean isRetry = false;
            @Override
            public void success(LogonBankIdMobileStatus logonBankIdMobileStatus) {
                LoginService.fetchAgreements(new AbstractResponseListener<UserAndAgreement[]>(fragment) {
                    @Override
                    public void success(UserAndAgreement[] agreements) {
                        final String mobileNumber = mBankIdSSNWidget.getInput();
                        final String birthday = mBankIdBirthdayWidget.getInput();
                        // Read before rememberUser runs, so it shows whether a user name was saved
                        // before this login. An empty value means a first-time user, who may be
                        // asked about setting a PIN.
                        final String savedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);

                        // The first agreement supplies the user name to remember.
                        rememberUser(mobileNumber, agreements[0].getUserName(), isRememberUser());
                        // Keeps the mobile number and birthday only when remember-me is ticked, so
                        // setupLoginTypeView can prefill them next time.
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                if (isRememberUser()) {
                                    editor.putString(PreferenceUtils.PreferenceKeys.mobileNumber.name(), mobileNumber);
                                    editor.putString(PreferenceUtils.PreferenceKeys.birthDay.name(), birthday);
                                } else {
                                    editor.remove(PreferenceUtils.PreferenceKeys.mobileNumber.name());
                                    editor.remove(PreferenceUtils.PreferenceKeys.birthDay.name());
                                }
                            }
                        });

                        AbstractService.getSessionHandler().setLoginType(LoginType.BANKID_NO);
                        mCallback.hideBankIdNoLoginProgressDialog();
                        // The PIN question appears only when the login state enables PIN setup and
                        // no user name was saved before. The agreements are kept for the button
                        // handlers to use.
                        if (LoginConfigurationProvider.getLoginConfiguration().getLoginState().isSetPinEnabled() && TextUtils.isEmpty(savedUsername)) {
                            mAgreements = agreements;
                            showPinQuestion();
                        } else {
                            setupAgreement(agreements);
                        }
                    }

                    @Override
                    public void error(NetworkError networkError, UserAndAgreement[] userAndAgreements) {
                        super.error(networkError, userAndAgreements);
                        mCallback.hideBankIdNoLoginProgressDialog();
                    }

                    @Override
                    public void done() {
                        super.done();
                        stopped();
                    }
                });
            }

            @Override
            public void apiException(RestApiException e) {
                LoginApiExceptionWrapper wrapper = new LoginApiExceptionWrapper(e);
                if(wrapper.getApiExceptionType() == LoginApiExceptionWrapper.LoginApiExceptionType.BANKID_RETRY) {
                    // Example: a task with count 39 passes (39 < 40) and schedules a task with
                    // count 40. The next retry answer fails the check and is reported as an
                    // unknown network error.
                    if(mLoginTimerTask.count < BANKID_RETRY_COUNT) {
                        mLoginTimerTask = new LoginTimerTask(mLoginTimerTask);
                        mTimer.schedule(mLoginTimerTask, BANKID_RETRY_DELAY);
                        mCallback.userMayCancel(true);
                        this.isRetry = true;
                    } else {
                        error(new NetworkErrorUnknown(), null);
                    }
                } else {
                    super.apiException(e);
                }
            }

            @Override
            public void error(NetworkError networkError, LogonBankIdMobileStatus data) {
                super.error(networkError, data);
                mCallback.hideBankIdNoLoginProgressDialog();
            }

            @Override
            public void done() {
                super.done();
                // After a retry, the timer and the running state must stay as they are for the
                // pending poll.
                if(!this.isRetry) {
                    stopped();
                    mTimer.cancel();
                }
            }
        });
    }

    /**
     * Matches the stored web BankID user number against the first agreement's number. On a match
     * it remembers the user and goes on to agreement setup. Otherwise it stores the new number and
     * shows the PIN question, so a user new on this device is offered PIN setup.
     */
    void bankId2Collect() {
        LoginService.bankId2Collect(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(UserAndAgreement[] agreements) {
                mAgreements = agreements;
                AbstractService.getSessionHandler().setLoginType(LoginType.BANKID2_NO);
                if (PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.bankId2, "").equals
                        (mAgreements[0].getEntityKey().getUserNumber())) {
                    rememberUser(null, mAgreements[0].getUserName(), isRememberUser());
                    setupAgreement(mAgreements);
                } else {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            editor.putString(PreferenceUtils.PreferenceKeys.bankId2.name(), mAgreements[0].getEntityKey().getUserNumber());
                        }
                    });

                    cancelProgressDialog();
                    showPinQuestion();
                }
            }

            @Override
            public void error(NetworkError networkError, UserAndAgreement[] agreements) {
                super.error(networkError, agreements);
                loginFailed();
                // A failed collect resets input and returns to the type selector.
                goToSelector();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }
        });
    }

    /**
     * Hides every input section and shows only the PIN question, whose buttons then decide between
     * PIN setup and agreement setup.
     */
    protected void showPinQuestion() {
        mLoginTypeBankId.setVisibility(View.GONE);
        mLoginTypeBankId2.setVisibility(View.GONE);
        mLoginTypeSSN.setVisibility(View.GONE);
        mKeyboard.setVisibility(View.GONE);
        mCheckboxRemember.setVisibility(View.GONE);
        mPinQuestion.setVisibility(View.VISIBLE);
    }


    @Override
    void loginFailed() {
        mPasscodeWidget.resetInput();
        getWidgetForInput().requestFocus();
        cancelProgressDialog();
    }

    @Override
    boolean isRememberUser() {
        return mCheckboxRemember.isChecked();
    }

    /**
     * Reloads the saved user name, since a login may have changed it, clears the current type, and
     * slides back to the selector.
     */
    void goToSelector() {
        mSavedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);
        mLoginType = null;
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right));
        mViewSwitcher.showPrevious();
        mCallback.updateChangeUserMenuItem();
        // reset button when backing out of BankId2
        setupBankIdType();
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled here only when the form is shown and no user name is saved; otherwise
        // false lets the caller handle it.
        if (mViewSwitcher != null && mViewSwitcher.getDisplayedChild() == 1 && TextUtils.isEmpty(mSavedUsername)) {
            goToSelector();
            return true;
        }
        return false;
    }

    @Override
    public void cancelledByUser() {
        cancelledByUser = true;
        setIsWaitingFor3rdPartyApp(false);
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    void resetRememberUser() {
        mCheckboxRemember.setChecked(false);
    }

    /**
     * Clears WebView cookies, then copies the session handler's cookies into the WebView so the
     * page sees only the current session. It turns off caching, enables JavaScript and DOM
     * storage, and loads the entry URL with the session headers.
     */
    private void initializeWebViewAndLoadWebviewStart() {

        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        AbstractService.getSessionHandler().synchronizeCookiesWithWebView();

        bankIdWebView.setWebViewClient(new MyWebViewClient());
        // ensure no cache is used
        bankIdWebView.clearCache(true);
        WebSettings webSettings = bankIdWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        bankIdWebView.setWebChromeClient(new WebChromeClient());

        HttpHeaders headers = new HttpHeaders();
        try {
            // If filling the headers throws IOException, it is logged and the page still loads
            // with whatever headers were set.
            AbstractService.getSessionHandler().doWithHeaders(headers);
        } catch (IOException e) {
            Log.e("BankId2SignDialog", "cookiehandling in webviews", e);
        }
        bankIdWebView.loadUrl(bankId2Url, headers.toSingleValueMap());
    }

    /**
     * Handles navigation and errors for the web BankID page and carries its cookies back into the
     * REST session.
     */
    private class MyWebViewClient extends WebViewClient {
        private final String TAG = MyWebViewClient.class.getSimpleName();
        private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";
        private static final String INTERCEPTION_PROTOCOL = "sdc";
        private static final String BANKID_INTERCEPTION_URL = "bankid";
        private static final String BANKID_INTERCEPTION_STATUS = "status";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + urlString);
            if (urlString != null) {
                Uri uri = Uri.parse(urlString);
                String protocol = uri.getScheme();
                String url = uri.getHost();
                if (uri != null && protocol.equals(INTERCEPTION_PROTOCOL) && url.equals(BANKID_INTERCEPTION_URL)) {
                    String status = uri.getQueryParameter(BANKID_INTERCEPTION_STATUS);

                    // The status must be an integer string; every value other than 1 returns to
                    // the selector.
                    switch (Integer.parseInt(status)) {
                        case 0:
                            // login failed
                            hideProgressIndicator();
                            goToSelector();
                            break;
                        case 1:
                            // login OK
                            showLoginProgressDialog();
                            bankId2LoginPrepare();
                            break;
                        case -1:
                            // close bankIdWebView
                            hideProgressIndicator();
                            goToSelector();
                            break;
                        default:
                            Log.e(TAG, "Unsupported BankId status " + Integer.parseInt(status));
                            hideProgressIndicator();
                            goToSelector();
                    }
                    // Returning true stops the WebView from navigating to the intercepted URL;
                    // false lets every other URL load normally.
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            // The load is always cancelled on a certificate error; the progress indicator is
            // stopped only when the error reports its primary error.
            handler.cancel();
            if (error != null && error.hasError(error.getPrimaryError())) {
                stopAndHideProgressIndicator();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "LoginFragmentNO Fragment - onReceivedError: " + failingUrl + ", desc: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "LoginFragmentNO Fragment - onPageStarted: " + url);
            // The WebView becomes visible as soon as any page starts loading.
            bankIdWebView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "LoginFragmentNO Fragment - onPageFinished: " + url);
            // Once the entry page has loaded, its cookies replace the session handler's cookies,
            // so later REST calls share the web session.
            if (url.contains("getLogonWebClient")) {
                CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager != null) {
                    String cookie = cookieManager.getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) {
                        Log.d(TAG, "Cookies received");
                        AbstractService.getSessionHandler().resetCookies();
                        AbstractService.getSessionHandler().addCookie(cookie);
                    }
                }
            }
        }
    }

    /**
     * Must be implemented by the host activity; onAttach casts it to this type.
     */
    interface Callback {
        void userMayCancel(boolean mayCancel);

        void showBankIdNoProgressDialog(String merchantReference);

        void hideBankIdNoLoginProgressDialog();

        void updateChangeUserMenuItem();
    }

    /**
     * Runs on the Timer thread but posts bankIdMobileCollect through a Handler bound to the thread
     * that created the task, so the collect and its UI work run there instead of on the timer
     * thread.
     */
    private class LoginTimerTask extends TimerTask {

        Handler handler = new Handler();
        /**
         * Number of retries so far in the current collect sequence; compared against
         * BANKID_RETRY_COUNT.
         */
        final int count;

        private LoginTimerTask() {
            this.count = 0;
        }

        /**
         * Each retry task counts one more than the task it replaces.
         */
        private LoginTimerTask(LoginTimerTask previous) {
            this.count = previous.count + 1;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A user cancel that arrives after scheduling stops the poll here.
                    if(cancelledByUser) {
                        return;
                    } else {
                        bankIdMobileCollect();
                    }
                }
            });
        }
    }
}
