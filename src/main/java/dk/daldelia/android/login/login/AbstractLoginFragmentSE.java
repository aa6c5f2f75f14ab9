/*
 * Drives login through an external identity app: startLogin checks that the app is installed, runs
 * the shared preparation chain, requests a prepare from the server and then launches the app. When
 * the fragment resumes with the waiting flag set, the flag is cleared and a collect request
 * fetches the agreements, which continue into the shared agreement setup. The social security
 * number is kept in mSsn between the prepare and collect steps, and remember-user is always off
 * here. A keyboard listener base class feeds digits into a numeric input widget.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

public abstract class AbstractLoginFragmentSE extends AbstractLoginFragment {

    /**
     * A single shared intent is built once in the static block and used both to detect the
     * external app and to launch it.
     */
    public static final Intent bisaIntent = new Intent();

    // filter builder to check if bankid intent is handled
    static {
        bisaIntent.setPackage("com.bankid.bus");
        bisaIntent.setAction(Intent.ACTION_VIEW);
        bisaIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        bisaIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bisaIntent.setType("bankid");
        bisaIntent.setData(Uri.parse("bankid://www.bankid.com?redirect=null"));
    }

    private String mSsn;
    private Callback callback;

    /**
     * Returns a copy so callers can change their intent without altering the shared one.
     */
    public static Intent getBisaIntent() {
        return new Intent(bisaIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (Callback) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // check for bankid collect
        if (isWaitingFor3rdPartyApp()) {
            setIsWaitingFor3rdPartyApp(false);
            bankIdCollect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment_se, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the external app cannot be resolved, the activity is asked to offer a download as
        // soon as the view is ready.
        if (!isBankIdInstalledOnDevice(getActivity())) {
            callback.showDownloadBankIdDialog();
        }
    }

    protected void startLogin(String ssn) {
        if (isBankIdInstalledOnDevice(getActivity())) {
            prepareSEBankIdLogin(ssn);
        } else {
            Toast.makeText(getActivity(), R.string.login_bisaNotInstalled_label, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the shared intent through the package manager; a null result means no installed
     * activity matches it.
     */
    public static boolean isBankIdInstalledOnDevice(Context context) {
        return context.getPackageManager().resolveActivity(LoginFragmentSE.bisaIntent, 0) != null;
    }

    @Override
    boolean isRememberUser() {
        return false;
    }

    @Override
    void resetRememberUser() {
        // no op
    }

    @Override
    void loginFailed() {
        cancelProgressDialog();
    }

    void prepareSEBankIdLogin(final String ssn) {
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                seBankIdPrepare(ssn);
            }
        });
    }

    protected String getmSsn() {
        return mSsn;
    }

    /**
     * On a successful prepare the SSN is kept for the collect step, the external app is launched
     * and the waiting flag is set, so collect runs on the next resume.
     */
    private void seBankIdPrepare(final String ssn) {
        running();
        LoginService.bankIdPrepare(new AbstractResponseListener<BankIdLoginPrepareResponse>(this) {
            @Override
            public void success(BankIdLoginPrepareResponse response) {
                mSsn = ssn;

                // start bisa
                startActivityForResult(LoginFragmentSE.bisaIntent, 0);

                setIsWaitingFor3rdPartyApp(true);
            }

            @Override
            public void error(NetworkError networkError, BankIdLoginPrepareResponse response) {
                super.error(networkError, response);
                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }
        }, ssn);
    }

    void bankIdCollect() {
        running();
        LoginService.bankIdCollect(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(UserAndAgreement[] agreementData) {
                AbstractService.getSessionHandler().setLoginType(LoginType.BANKID_SE);
                // Reads the first agreement's user name without checking the array's length.
                rememberUser(mSsn, agreementData[0].getUserName(), isRememberUser());
                setupAgreement(agreementData);
            }

            @Override
            public void error(NetworkError networkError, UserAndAgreement[] response) {
                super.error(networkError, response);

                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }
        }, mSsn);
    }

    /**
     * Maps numeric keyboard events to an input widget: a digit press appends its position as text,
     * so position 7 appends "7"; the secondary key deletes one character and a long press on it
     * clears all input; long digit presses do nothing.
     */
    protected abstract static class AbstractKeyboardListener implements NumericKeyboard.OnNumberPressedListener {

        private final AbstractNumericInputWidget passcodeWidget;

        protected AbstractKeyboardListener(AbstractNumericInputWidget passcodeWidget) {
            this.passcodeWidget = passcodeWidget;
        }

        @Override
        public void onNumericLongPressed(int position, String bigText, String smallText) {
        }

        @Override
        public void onNumericPressed(int position, String bigText, String smallText) {
            passcodeWidget.appendValue(String.valueOf(position));
        }

        @Override
        public void onSecondaryPressed() {
            passcodeWidget.delete();
        }

        @Override
        public void onSecondaryLongPressed() {
            passcodeWidget.resetInput();
        }
    }

    /**
     * Implemented by the hosting activity to offer a download when the external app is missing.
     */
    public interface Callback {
        void showDownloadBankIdDialog();
    }

}
