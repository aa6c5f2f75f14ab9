/*
 * Runs an automatic login from a user, password and agreement id stored in the fragment arguments,
 * with no input from the user. After the activity is created it asks the base class to clear
 * application data, and onUserDataCleared then passes the stored credentials to preparePinLogin.
 * When agreements come back, the State returned by the login configuration picks the preferred one
 * using the stored id. A failed login closes the progress dialog and reports to the hosting
 * activity, which must implement Callback.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;

/**
 * Clears the application data and then logs in automatically with the user, password and agreement passed as arguments.
 */
public class LoginAutoFragment extends AbstractLoginFragment {

    /**
     * Argument keys are prefixed with the class name so they cannot collide with keys that other
     * components put in the same Bundle.
     */
    private static final String DATA_AUTOLOGIN_USER = LoginAutoFragment.class.getName() + ".user";
    private static final String DATA_AUTOLOGIN_PASSWORD = LoginAutoFragment.class.getName() + ".password";
    private static final String DATA_AUTOLOGIN_AGREEMENT_ID = LoginAutoFragment.class.getName() + ".agreementId";

    Callback listener;

    /**
     * Every value goes into a fresh arguments Bundle, so it survives fragment re-creation. A null
     * agreement id is stored as-is and later makes DefaultAutoLoginAgreementState return null.
     */
    public static LoginAutoFragment newInstance(String user, String password, String preferedAgreementId) {
        LoginAutoFragment fragment = new LoginAutoFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_AUTOLOGIN_USER, user);
        fragment.getArguments().putSerializable(DATA_AUTOLOGIN_PASSWORD, password);
        fragment.getArguments().putSerializable(DATA_AUTOLOGIN_AGREEMENT_ID, preferedAgreementId);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_auto_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The login is not started here but from onUserDataCleared, so the stored credentials are
        // used only after the clearing step.
        super.clearApplicationData();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement Callback. The
        // listener is set before the base onAttach runs.
        listener = (Callback) activity;
        super.onAttach(activity);
    }

    @Override
    void onUserDataCleared() {
        preparePinLogin(
                (String) getArguments().getSerializable(DATA_AUTOLOGIN_USER),
                (String) getArguments().getSerializable(DATA_AUTOLOGIN_PASSWORD));
    }

    @Override
    protected UserAndAgreement getPreferredAgreement(UserAndAgreement[] userAndAgreements) {

        // The same id given to newInstance. It may be null.
        String agreementId = (String) getArguments().getSerializable(DATA_AUTOLOGIN_AGREEMENT_ID);

        State autoLoginAgreementState = LoginConfigurationProvider.getLoginConfiguration().getAutoLoginAgreementState();
        return autoLoginAgreementState.getCorrectPreferredAgreement(userAndAgreements, agreementId);
    }

    @Override
    void loginFailed() {
        cancelProgressDialog();
        listener.autoLoginFailed();
    }

    @Override
    protected void showLoginProgressDialog() {
        // The dialog shows the sign-up success text, a blank line, then the loading text.
        String startText = getString(R.string.agreements_signup_success_label);
        showProgressDialog(startText + "\n\n" + getString(R.string.login_loading_label));
    }

    @Override
    boolean isRememberUser() {
        // Auto-login never asks to remember the user, so there is no remember state to reset
        // below.
        return false;
    }

    @Override
    void resetRememberUser() {

    }


    /**
     * Picks the first agreement whose entity key has an agreement number equal to agreementId. For
     * example, with id "123" and agreement numbers "100" and "123", it returns the second
     * agreement. As a side effect it records the match as the application's preferred agreement.
     * It returns null when the id or the array is null, or when nothing matches.
     */
    public static class DefaultAutoLoginAgreementState implements State {

        @Override
        public UserAndAgreement getCorrectPreferredAgreement(UserAndAgreement[] userAndAgreements, String agreementId) {
            if (agreementId != null && userAndAgreements != null) {
                for (UserAndAgreement userAndAgreement : userAndAgreements) {
                    AgreementEntityKey agreementEntityKey = userAndAgreement.getEntityKey();
                    if (agreementEntityKey != null && agreementId.equals(agreementEntityKey.getAgreementNumber())) {
                        MobilebankApplication.getMobilbankApplication().setPreferredAgreement(userAndAgreement, userAndAgreement.getEntityKey().getKey());
                        return userAndAgreement;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Strategy supplied by LoginConfigurationProvider, so the way a preferred agreement is chosen
     * can change with the configuration.
     */
    public interface State {
        UserAndAgreement getCorrectPreferredAgreement(UserAndAgreement[] userAndAgreements, String agreementId);
    }


    /**
     * The hosting activity receives the base login callbacks and also autoLoginFailed.
     */
    public interface Callback extends AbstractLoginFragment.LoginCallback {
        void autoLoginFailed();
    }
}
