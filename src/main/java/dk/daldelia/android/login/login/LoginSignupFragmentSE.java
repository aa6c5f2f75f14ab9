/*
 * A BankID signup screen where the SSN is typed on an on-screen numeric keyboard, with one shared
 * instance kept in a static field that getInstance creates on demand and onDetach drops. The SSN
 * widget's input changes enable the keyboard's delete and login keys, and the login key passes the
 * input to startLogin. bankIdCollect asks LoginService to collect the mobile signup result for the
 * stored SSN and passes success or failure to the attached host.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

public class LoginSignupFragmentSE extends AbstractLoginFragmentSE {

    /**
     * Shared instance; cleared in onDetach so the next getInstance builds a fresh fragment.
     */
    private static LoginSignupFragmentSE singleton;

    private Callback callback;

    public interface Callback extends AbstractLoginFragmentSE.Callback {
        void loginFailed();

        void bankIdLoginSucceeded(UserAndAgreement[] userAndAgreement);
    }

    public static LoginSignupFragmentSE getInstance() {
        if(singleton == null) {
            singleton = new LoginSignupFragmentSE();
        }
        return singleton;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback, or this cast throws ClassCastException.
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the callback cleared, responses that arrive after detach skip the host, relying on
        // the null checks in loginFailed and success.
        callback = null;
        singleton = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();

        final AbstractNumericInputWidget ssnWidget = (AbstractNumericInputWidget) view.findViewById(R.id.ssnWidget);
        final NumericKeyboard keyboard = (NumericKeyboard) view.findViewById(R.id.numericKeyboard);

        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.getSecondaryButton().setEnabled(false);
        keyboard.getPrimaryButton().setEnabled(false);

        keyboard.setVisibility(View.VISIBLE);

        view.findViewById(R.id.checkBoxRememberMe).setVisibility(View.INVISIBLE);

        ssnWidget.setOnInputChangedListener(new AbstractNumericInputWidget.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Login is enabled only while the widget reports valid input; delete whenever any
                // input exists.
                keyboard.getPrimaryButton().setEnabled(ssnWidget.isInputValid());
                keyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {
            @Override
            public void onPrimaryPressed() {
                startLogin(ssnWidget.getInput());
            }
        });
    }

    @Override
    void loginFailed() {
        if(callback != null) {
            callback.loginFailed();
        }
    }

    @Override
    void bankIdCollect() {
        // running() here and stopped() in done() bracket the collect request.
        running();

        LoginService.bankIdCollectMobileSignup(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(UserAndAgreement[] returnValues) {
                if(callback != null) {
                    callback.bankIdLoginSucceeded(returnValues);
                }
            }

            @Override
            public void error(NetworkError error, UserAndAgreement[] alternateReturnValue) {
                // On error the default handling runs before the host is told the login failed.
                super.error(error, alternateReturnValue);

                loginFailed();
            }

            @Override
            public void done() {
                super.done();

                stopped();
            }
        }, getmSsn());
    }
}
