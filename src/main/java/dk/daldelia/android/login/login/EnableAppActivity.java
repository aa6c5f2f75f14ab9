/*
 * Hosts the app-enablement flow for one agreement and ends it with RESULT_OK and that agreement. A
 * worker fragment with no view, found by tag, runs the attestation requests. The activity swaps
 * the conditions, phone and OTP screens in one content frame as each screen reports progress
 * through its Callback. The selected agreement and attestation token are kept across recreation,
 * but the phone number is not. Attestation results go to whichever of the conditions or OTP
 * screens is currently visible.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class EnableAppActivity extends AbstractTaskActivity implements EnableAppConditionsFragment.Callback,
        EnableAppPhoneFragment.Callback, EnableAppOtpFragment.Callback, EnableAppWorker.Callback {

    /**
     * Request code for the agreement picker; it is also passed to the picker as a "requestCode"
     * extra.
     */
    protected static final int REQUEST_SELECT_DIFFERENT_AGREEMENT = 17;
    /**
     * Request code for the Play services alert, which alertOk matches in order to open the store.
     */
    private static final int UPDATE_GOOGLE_SERVICES = 495;

    /**
     * Tags let findFragmentByTag find the worker and screens again after the activity is
     * recreated.
     */
    private static final String TAG_FRAGMENT_CONDITIONS = EnableAppActivity.class.getName() + ".enableAppConditionsFragment";
    private static final String TAG_FRAGMENT_PHONE = EnableAppActivity.class.getName() + ".enableAppPhoneFragment";
    private static final String TAG_FRAGMENT_OTP = EnableAppActivity.class.getName() + ".enableAppOtpFragment";
    private static final String TAG_WORKER = EnableAppActivity.class.getName() + ".enableAppWorker";

    /**
     * Used as the key for the launch extra, the result extra and the saved state.
     */
    protected static final String DATA_SELECTED_AGREEMENT = EnableAppActivity.class.getName() + ".DATA_SELECTED_AGREEMENT";
    private static final String STATE_ATTESTATION_TOKEN = EnableAppActivity.class.getName() + ".STATE_ATTESTATION_TOKEN";
    private String mAttestationTokenResult;
    private UserAndAgreement mSelectedAgreement;
    private String mPhoneNumber;

    public static Intent getLauncherIntent(Context context, UserAndAgreement agreementToEnable) {
        Intent intent = new Intent(context, EnableAppActivity.class);
        intent.putExtra(DATA_SELECTED_AGREEMENT, agreementToEnable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.enableAppToolbar);
        toolbar.setTitle(getTitleId());

        // The worker is added only if none exists under its tag, so a recreated activity reuses
        // the restored worker instead of adding a second one.
        if (getWorker() == null) {
            getSupportFragmentManager().beginTransaction().add(EnableAppWorker.newInstance(), TAG_WORKER).commit();
        }
        // Saved state takes precedence over the launch extra, so an agreement picked during the
        // flow survives recreation.
        if (savedInstanceState != null) {
            mSelectedAgreement = (UserAndAgreement) savedInstanceState.getSerializable(DATA_SELECTED_AGREEMENT);
            mAttestationTokenResult = savedInstanceState.getString(STATE_ATTESTATION_TOKEN);
        } else {
            mSelectedAgreement = getAgreementArg();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_SELECTED_AGREEMENT, mSelectedAgreement);
        outState.putString(STATE_ATTESTATION_TOKEN, mAttestationTokenResult);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    protected int getContentFrame() {
        return R.id.enableAppContentFrame;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.enable_app_activity;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_enableApp_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean finishActivityOnDialogDismiss() {
        return true;
    }

    @Override
    public void onAppEnabled() {
        Intent intent = new Intent();
        intent.putExtra(DATA_SELECTED_AGREEMENT, mSelectedAgreement);
        // Hands the current agreement back to the caller, which may differ from the one passed at
        // launch if another was picked.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onGoogleServicesUpdateRequired() {
        // Passing UPDATE_GOOGLE_SERVICES as the request code makes the OK press on this alert open
        // the store in alertOk.
        showAlertDialog(R.string.login_enableApp_error_googleservices_title, R.string.login_enableApp_error_googleservices_label, UPDATE_GOOGLE_SERVICES);
    }

    @Override
    public void onConditionsAccepted() {
        showPhoneFragment();
    }

    @Override
    public void onPhoneNumberVerified(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        showOtpFragment();
    }

    @Override
    public void alertOk(int requestCode) {
        super.alertOk(requestCode);
        if(requestCode == UPDATE_GOOGLE_SERVICES) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing for Google Play services through the market URI scheme.
            intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
            startActivity(intent);
        }
    }

    @Override
    public void onWorkerReady() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The conditions screen is added only when absent, so another ready call leaves any screen
        // already shown in place.
        if (fragmentManager.findFragmentByTag(TAG_FRAGMENT_CONDITIONS) == null) {
            fragmentManager.beginTransaction()
                    .add(getContentFrame(), EnableAppConditionsFragment.newInstance(), TAG_FRAGMENT_CONDITIONS)
                    .commit();
        }
    }

    @Override
    public void onRequestAttestation() {
        // If no worker is registered under its tag, the request is skipped silently.
        EnableAppWorker worker = getWorker();
        if (worker != null) {
            worker.getNonceAndRequestAttestation();
        }
    }

    @Override
    public void onAttestationFailed(int resultCode) {
        // The result code is added in parentheses after the message, for example "… (7)".
        DefaultToast.showLongToast(getString(R.string.login_enableApp_conditions_progress_error) + " (" + Integer.toString(resultCode) + ")");
        EnableAppConditionsFragment fragmentConditions = (EnableAppConditionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONDITIONS);

        // The failure goes to the conditions screen if it is visible, otherwise to the OTP screen
        // if that one is visible, and is dropped if neither is.
        if (fragmentConditions != null && fragmentConditions.isVisible()) {
            // Show the retry button on conditions screen rather than switching fragment
            fragmentConditions.setStateRetry();
        } else {
            EnableAppOtpFragment fragmentOtp = (EnableAppOtpFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OTP);
            if (fragmentOtp != null && fragmentOtp.isVisible()) {
                fragmentOtp.attestationRefreshFailed();
            }
        }
    }

    @Override
    public void onAttestationSuccess(String attestationToken) {
        // The token is stored before routing, so it is saved and passed to a later OTP screen even
        // when no screen is visible.
        mAttestationTokenResult = attestationToken;
        EnableAppConditionsFragment fragmentConditions = (EnableAppConditionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONDITIONS);
        if (fragmentConditions != null && fragmentConditions.isVisible()) {
            fragmentConditions.setStateProceed();
        } else {
            EnableAppOtpFragment fragmentOtp = (EnableAppOtpFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OTP);
            if (fragmentOtp != null && fragmentOtp.isVisible()) {
                fragmentOtp.attestationRefreshed(attestationToken);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the agreement picker. On OK the new agreement is stored and the phone view
        // is refreshed. Any other result that carries data (an agreement needing no enablement)
        // also reads the agreement from it and ends this activity as enabled.
        if (requestCode == REQUEST_SELECT_DIFFERENT_AGREEMENT) {
            if (resultCode == RESULT_OK) {
                // A result with RESULT_OK is assumed to carry data; a null intent here would
                // throw.
                mSelectedAgreement = (UserAndAgreement) data.getSerializableExtra(DATA_SELECTED_AGREEMENT);
                EnableAppPhoneFragment enableAppPhoneFragment = (EnableAppPhoneFragment) getSupportFragmentManager().
                        findFragmentByTag(TAG_FRAGMENT_PHONE);
                if (enableAppPhoneFragment != null && enableAppPhoneFragment.isVisible()) {
                    enableAppPhoneFragment.setupPhoneNumberView();
                }
            } else if (data != null) {
                mSelectedAgreement = (UserAndAgreement) data.getSerializableExtra(DATA_SELECTED_AGREEMENT);
                onAppEnabled();
            }
        } else {
            // Other request codes are left to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public void onSelectAgreement() {
        // The picker is launched with a true flag, and its result is handled in onActivityResult
        // under REQUEST_SELECT_DIFFERENT_AGREEMENT.
        Intent intent = AgreementsActivity.getLauncherIntent(this, true);
        intent.putExtra("requestCode", REQUEST_SELECT_DIFFERENT_AGREEMENT);
        startActivityForResult(intent, REQUEST_SELECT_DIFFERENT_AGREEMENT);
    }

    private EnableAppWorker getWorker() {
        return (EnableAppWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
    }

    private UserAndAgreement getAgreementArg() {
        // Requires the launch intent to carry extras, as getLauncherIntent builds it; getExtras
        // returns null otherwise and this call throws.
        return (UserAndAgreement) getIntent().getExtras().getSerializable(DATA_SELECTED_AGREEMENT);
    }

    private void showPhoneFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes the conditions screen, so later attestation results can reach only the
        // OTP screen.
        transaction.replace(getContentFrame(), EnableAppPhoneFragment.newInstance(), TAG_FRAGMENT_PHONE);
        transaction.commit();
    }

    private void showOtpFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The OTP screen gets the token and phone number held at this moment; newer tokens reach
        // it through attestationRefreshed.
        transaction.replace(getContentFrame(), EnableAppOtpFragment.newInstance(mAttestationTokenResult, mPhoneNumber), TAG_FRAGMENT_OTP);
        transaction.commit();
    }
}
