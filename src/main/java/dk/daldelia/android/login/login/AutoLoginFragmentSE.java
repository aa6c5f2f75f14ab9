/*
 * Logs in without user input, using a configuration and a preferred agreement passed as arguments.
 * When the activity is created, it stores the agreement as preferred under its entity key and
 * hands the configuration's agreements to the inherited setupAgreement. Failures go to the host
 * through AutoLoginCallback, which the host must implement, and remembering the user is switched
 * off.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;

public class AutoLoginFragmentSE extends AbstractLoginFragment {

    private static final String ARGUMENT_CONFIG = AutoLoginFragmentSE.class.getName() + ".ARGUMENT_CONFIG";
    private static final String ARGUMENT_AGREEMENT = AutoLoginFragmentSE.class.getName() + ".ARGUMENT_AGREEMENT";

    /**
     * Host activity, cast in onAttach; used only to report failure.
     */
    AutoLoginCallback listener;

    /**
     * Both values are stored as Serializable arguments, so they survive fragment recreation.
     */
    public static AutoLoginFragmentSE newInstance(AutoLoginConfiguration config, UserAndAgreement preferredAgreement) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_CONFIG, config);
        args.putSerializable(ARGUMENT_AGREEMENT, preferredAgreement);

        AutoLoginFragmentSE fragment = new AutoLoginFragmentSE();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (AutoLoginCallback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on every activity creation, so a recreated fragment repeats the login.
        autoLogin();
    }

    @Override
    void loginFailed() {
        listener.autoLoginFailed();
    }

    public void autoLogin() {
        AutoLoginConfiguration config = (AutoLoginConfiguration) getArguments().getSerializable(ARGUMENT_CONFIG);
        UserAndAgreement preferredAgreement = (UserAndAgreement) getArguments().getSerializable(ARGUMENT_AGREEMENT);

        // preferredAgreement must be non-null; its entity key supplies the second argument.
        getMobilbankApplication().setPreferredAgreement(preferredAgreement, preferredAgreement.getEntityKey().getKey());
        setupAgreement(config.getAgreements());
    }

    @Override
    boolean isRememberUser() {
        // Auto login never remembers the user, so the reset has nothing to clear.
        return false;
    }

    @Override
    void resetRememberUser() {
    }

    public interface AutoLoginCallback extends AbstractLoginFragment.LoginCallback {

        void autoLoginFailed();
    }
}
