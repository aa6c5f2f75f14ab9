/*
 * Drives signup when the user is not logged in, or refreshes agreements if a session exists. Not
 * logged in, LoginSignupFragmentSE is shown, and bankIdLoginSucceeded supplies the agreements.
 * Logged in, the headless SignupWorker fetches them once it reports ready. Both paths show the
 * agreement list; picking one signs up through the worker, possibly after SignupTermsActivity. A
 * signed agreement starts AutoLoginFragmentSE, and onLoginSuccess advances the StateMachine and
 * opens the main activity. agreements and selectedAgreement are kept across recreation.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.AgreementsFragment;
import dk.daldelia.android.login.login.AutoLoginFragmentSE;
import dk.daldelia.android.login.login.LoginSignupFragmentSE;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

import java.util.Arrays;

public class SignupActivity extends AbstractTaskActivity implements AutoLoginFragmentSE.AutoLoginCallback,
        LoginSignupFragmentSE.Callback, AgreementsFragment.Callback, SignupWorker.Callback {

    private final static int REQUEST_CODE_ACCEPT_TERMS = 11;

    /**
     * The two dialog request codes let questionOk tell the close-wizard question from the
     * download-BankID question.
     */
    private final static int DATA_DIALOG_BACK_REQUEST_CODE = 0;
    private final static int DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE = 1;

    private final static String TAG_SIGNUP_WORKER = SignupActivity.class.getName() + ".TAG_SIGNUP_WORKER";
    private final static String TAG_AUTOLOGIN_WORKER = SignupActivity.class.getName() + ".TAG_AUTO_WORKER";

    private final static String DATA_AGREEMENTS = SignupActivity.class.getName() + ".DATA_AGREEMENTS";
    private final static String DATA_AGREEEMENT_SELECTED = SignupActivity.class.getName() + ".DATA_AGREEEMENT_SELECTED";

    /**
     * A non-null array marks that agreements were obtained; isLoggedInWithBankId and onBackPressed
     * rely on this.
     */
    private UserAndAgreement[] agreements = null;
    private UserAndAgreement selectedAgreement = null;

    /**
     * Set in onCreate for an existing session; onWorkerReady reads it to fetch agreements once the
     * worker can take calls.
     */
    private boolean onWorkerReadyLoadAgreements = false;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SignupActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The stored array is read as Object[] and copied into a UserAndAgreement[] so the
            // field keeps its declared element type.
            Object[] temp = (Object[]) savedInstanceState.getSerializable(DATA_AGREEMENTS);
            if (temp != null) {
                agreements = Arrays.copyOf(temp, temp.length, UserAndAgreement[].class);
            }
            selectedAgreement = (UserAndAgreement) savedInstanceState.getSerializable(DATA_AGREEEMENT_SELECTED);
            // Dismisses any progress dialog left over from before recreation.
            cancelProgressDialog();
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        boolean loggedIn = AbstractService.getSessionHandler().isLoggedIn();
        if (!loggedIn) {
            // The login fragment is added only on first creation; after recreation the fragment
            // manager brings back whatever was showing.
            if (savedInstanceState == null) {
                LoginSignupFragmentSE fragment = LoginSignupFragmentSE.getInstance();
                supportFragmentManager.beginTransaction()
                        .add(getMainContentFrameResourceId(), fragment).commit();
            }
        } else {
            //If we are already logged in we want to refresh the agreements
            onWorkerReadyLoadAgreements = true;
            showProgressIndicator();
        }
        // The worker is added once under its tag and found by tag afterwards, so recreation does
        // not add a second one.
        if (getSignupWorker() == null) {
            getSupportFragmentManager().beginTransaction().add(SignupWorker.newInstance(), TAG_SIGNUP_WORKER).commit();
        }
    }

    @Override
    public void onWorkerReady() {
        if (onWorkerReadyLoadAgreements) {
            // Requires a preferred agreement with an entity key in the login configuration; its
            // user number selects which agreements to fetch.
            getSignupWorker().getSignupAgreements(LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement().getEntityKey().getUserNumber());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedAgreement is saved only together with agreements, so a selection without a list
        // is not kept.
        if (agreements != null) {
            outState.putSerializable(DATA_AGREEMENTS, agreements);
            outState.putSerializable(DATA_AGREEEMENT_SELECTED, selectedAgreement);
        }
    }

    @Override
    public void onBackPressed() {
        // Once agreements are loaded the user must confirm leaving. Before that, back just
        // finishes.
        if (isLoggedInWithBankId()) {
            showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.signup_closeDialog_label, DATA_DIALOG_BACK_REQUEST_CODE);
        } else {
            finish();
        }
    }

    private boolean isLoggedInWithBankId() {
        return agreements != null;
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode == DATA_DIALOG_BACK_REQUEST_CODE) {
            finish();
        } else if (DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE == requestCode) {
            // Opens the store URL first; if no activity handles it, the web URL is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_android))));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_web))));
            }
        }
        // The base handler runs after either branch, including for request codes not handled here.
        super.questionOk(requestCode);
    }

    @Override
    public void bankIdLoginSucceeded(UserAndAgreement[] signupAgreements) {
        // Unlike signupAgreementsRetrieved, this path does not hide the progress indicator, which
        // only the logged-in start shows.
        this.agreements = signupAgreements;
        displayAgreementList();
    }

    @Override
    public void signupAgreementsRetrieved(UserAndAgreement[] signupAgreements) {
        agreements = signupAgreements;
        hideProgressIndicator();
        displayAgreementList();
    }

    private void displayAgreementList() {
        AgreementsSignupFragment fragment = AgreementsSignupFragment.newInstance();
        // replace swaps out the login fragment, so going back to the login form is not part of
        // this transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(getMainContentFrameResourceId(), fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        getSupportActionBar().setSubtitle(R.string.signup_agreementlist_title);
        cancelProgressDialog();
    }

    @Override
    public void agreementSelected(UserAndAgreement agreement) {
        selectedAgreement = agreement;
        // The dialog stays until terms are needed, signup or login fails, or login succeeds, since
        // each of those cancels it.
        showProgressDialog(R.string.signup_signUpProgress_label);
        getSignupWorker().signupAgreement(selectedAgreement);
    }

    @Override
    public void onTermsAcceptNeeded() {
        // selectedAgreement is set in agreementSelected before the worker can ask for terms, so
        // its agreement number is available here.
        startActivityForResult(SignupTermsActivity.getLauncherIntent(this,
                selectedAgreement.getEntityKey().getAgreementNumber()), REQUEST_CODE_ACCEPT_TERMS);
        cancelProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the terms result is handled. OK resumes signup with termsAcceptedSignupAgreement,
        // CANCELED hides the indicator, and other result codes do nothing.
        switch (requestCode) {
            case REQUEST_CODE_ACCEPT_TERMS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        showProgressDialog(R.string.signup_signUpProgress_label);
                        getSignupWorker().termsAcceptedSignupAgreement(selectedAgreement);
                        break;
                    case Activity.RESULT_CANCELED:
                        hideProgressIndicator();
                        break;
                }
        }
    }

    private SignupWorker getSignupWorker() {
        return (SignupWorker) getSupportFragmentManager().findFragmentByTag(TAG_SIGNUP_WORKER);
    }

    @Override
    public void onAgreementSigned(AutoLoginConfiguration autoLoginConfiguration) {
        startAutoLoginSignupWorkerSE(autoLoginConfiguration);
    }

    @Override
    public UserAndAgreement[] getAgreements() {
        return agreements;
    }

    private AutoLoginFragmentSE startAutoLoginSignupWorkerSE(AutoLoginConfiguration autoLoginConfiguration) {
        // Finding the auto-login fragment by tag keeps repeated onAgreementSigned calls from
        // starting a second auto-login.
        AutoLoginFragmentSE autoLoginSE = (AutoLoginFragmentSE) getSupportFragmentManager().findFragmentByTag(TAG_AUTOLOGIN_WORKER);
        if (autoLoginSE == null) {
            autoLoginSE = AutoLoginFragmentSE.newInstance(autoLoginConfiguration, selectedAgreement);
            getSupportFragmentManager().beginTransaction().add(autoLoginSE, TAG_AUTOLOGIN_WORKER).commit();
        }
        return autoLoginSE;
    }

    @Override
    public UserAndAgreement getPreferredAgreement() {
        // During signup the agreement chosen in the list serves as the preferred agreement.
        return selectedAgreement;
    }

    @Override
    public void preferredAgreementSelected(UserAndAgreement selectedAgreement) {
        // not used during signup
    }

    @Override
    public void preferedAgreementMissing() {
        // not used during signup
    }

    @Override
    public void onMustEnableApp(UserAndAgreement preferedAgreementOrNull) {
        // not used during signup
    }

    @Override
    protected int getTitleId() {
        // Also sets the login subtitle; displayAgreementList later replaces it with the list
        // title.
        getSupportActionBar().setSubtitle(R.string.signup_login_title);
        return R.string.signup_title;
    }

    @Override
    public void alertOk(int requestCode) {
        super.alertOk(requestCode);
        // Every alert confirmed here closes the activity, whatever its request code.
        finish();
    }

    @Override
    public void onLoginSuccess() {
        cancelProgressDialog();
        showSignupSucceededToast();

        // The state machine is moved to logged-in before the main activity is launched.
        StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);

        startMainActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
    }

    protected void showSignupSucceededToast() {
        // Two line breaks follow the success text in the long toast.
        StringBuilder sb = new StringBuilder().append(getString(R.string.agreements_signup_success_label));
        sb.append("\n\n");
        DefaultToast.showLongToast(sb);
    }

    @Override
    public void onBankBlocked(AppConfigurationModel appConfiguration) {
        // not used during signup
    }

    @Override
    public void onUserdataCleared() {

    }

    @Override
    public void autoLoginFailed() {
        // Auto-login, login and signup failures only dismiss the progress dialog; the current
        // screen stays as it is.
        cancelProgressDialog();
    }

    @Override
    public void loginFailed() {
        cancelProgressDialog();
    }

    @Override
    public void signupFailed() {
        cancelProgressDialog();
    }

    @Override
    public void onMustChangePin(String username) {

    }

    @Override
    public void pageLoading(boolean loading) {

    }

    @Override
    public int getEmptyItemTextResourceId() {
        // Shown by the agreement list when the array has no entries.
        return R.string.signup_agreementlist_noagreements_label;
    }

    @Override
    public void signupAgreementsRetrieveFailed() {
        // A failed fetch only hides the indicator; agreements stays null, so back exits without
        // confirmation.
        hideProgressIndicator();
    }

    @Override
    public void showDownloadBankIdDialog() {
        showConfirmationDialog(R.string.login_loginTypeSwedishBankID_installApp_title, R.string.login_loginTypeSwedishBankID_installApp_label_android, true, R.string.login_loginTypeSwedishBankID_installApp_action_android, DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE);
    }

    @Override
    protected boolean isSecure() {
        // Marks the screen as not secure, and isServiceAvailable accepts any service
        // configuration.
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
