/*
 * Hosts SignupFragmentWeb, a web-based signup, and forwards its events. The fragment is added once
 * under a tag and reused after recreation. The back key first steps back through the fragment's
 * web history. The loading menu item follows the fragment's pageLoading reports. When the flow
 * finishes, either the session is logged out, the state machine advanced and the next launcher
 * screen started, or an alert is shown that closes the activity on OK.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SignupActivityWeb extends AbstractTaskActivity implements SignupFragmentWeb.Callback {

    private final static int DATA_DIALOG_BACK_REQUEST_CODE = 575;

    private static final String TAG_SIGNUP_FRAGMENT = SignupActivityWeb.class.getName() + "TAG_SIGNUP_FRAGMENT";
    private MenuItem loadingMenuItem;
    private boolean loading;
    private SignupFragmentWeb signupFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SignupActivityWeb.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag finds the fragment restored after recreation, so a second one is not
        // added.
        signupFragment = (SignupFragmentWeb) fragmentManager.findFragmentByTag(TAG_SIGNUP_FRAGMENT);

        if (signupFragment == null) {
            signupFragment = SignupFragmentWeb.newInstance();

            fragmentManager.beginTransaction()
                    .add(getMainContentFrameResourceId(), signupFragment, TAG_SIGNUP_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the loading flag on resume. The update does nothing until the options menu has
        // been inflated and loadingMenuItem is set.
        updateLoadingMenuItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.signup_menu, menu);
        loadingMenuItem = menu.findItem(R.id.action_loading);
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.firstLaunch_signup_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the web view has history, the back key moves back in it and is consumed, so
        // onBackPressed is not reached for that press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && signupFragment != null
                && signupFragment.canWebviewGoBack()) {
            signupFragment.navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void signUpFlowDone(String username, String customerName, String agreementEntityKey, boolean firstTime) {
        // firstTime selects the token-missing alert, whose OK finishes the activity through
        // alertOk. Otherwise the current session is logged out, the state machine advanced and the
        // next launcher intent built from the returned user details.
        if (!firstTime) {
            getMobilbankApplication().logout();

            StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);

            startActivity(MobilebankConfiguration.getInstance().getNextLauncherIntent(this, username, customerName, agreementEntityKey));
        } else {
            showAlertDialog(R.string.firstLaunch_signup_tokenMissing_title_error, R.string.firstLaunch_signup_tokenMissing_label_error);
        }
    }

    @Override
    public void alertOk(int requestCode) {
        super.alertOk(requestCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With web history the user must confirm closing. Otherwise RESULT_OK is set before the
        // default back handling finishes the activity.
        if (signupFragment.canWebviewGoBack()) {
            showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.agreements_signup_closeWizard_label, DATA_DIALOG_BACK_REQUEST_CODE);
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void questionOk(int dataDialogRequestCode) {
        super.questionOk(dataDialogRequestCode);
        // The base handler runs first; only the close-wizard question then finishes the activity.
        if (DATA_DIALOG_BACK_REQUEST_CODE == dataDialogRequestCode) {
            finish();
        }
    }

    @Override
    public void signUpTimeout() {
        // The timeout message is a long toast, shown before the activity finishes.
        Toast.makeText(SignupActivityWeb.this, getResources().getString(R.string.signup_sessiontimeout_label), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void noURL() {
        // The alert's OK ends the activity through alertOk.
        showAlertDialog(R.string.signup_service_unavailable_title_error, R.string.signup_service_unavailable_label_error);
    }

    @Override
    public void pageLoading(boolean loading) {
        // The flag is kept so onResume can apply it again after the menu item exists.
        this.loading = loading;
        updateLoadingMenuItem();
    }

    private void updateLoadingMenuItem() {
        if (loadingMenuItem != null) {
            loadingMenuItem.setVisible(loading);
        }
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
