/*
 * Hosts the fragment that lists e-invoice providers and asks the user to confirm the chosen
 * provider. After confirmation it launches CreateEfakturaSEWebviewActivity with that provider's
 * id. When the fragment reports that terms must be accepted, it hides the soft keyboard first and
 * then starts CreateEfakturaSETermsActivity for a result. An OK result makes the fragment load the
 * providers again, and any other result finishes this activity. The fragment reference is kept in
 * a field, found again by tag after recreation, and used by questionOk and onActivityResult.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;

public class CreateEfakturaSEActivity extends AbstractSignActivity implements CreateEfakturaSEFragment.Callback {

    private static final String TAG_FRAGMENT = CreateEfakturaSEActivity.class.getName() + "_TAG_CREATE_EFAKTURA_SE";
    /**
     * Lets questionOk tell this confirmation dialog apart from dialogs that the superclass
     * handles.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE = 121212;
    /**
     * Matched in onActivityResult to pick out the result of the terms screen.
     */
    private static final int ACCEPT_TERMS_REQUEST = 13;

    private CreateEfakturaSEFragment mCreateEfakturaSEFragment;

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, CreateEfakturaSEActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // After recreation the FragmentManager has already restored the fragment, so it is reused
        // by tag instead of adding a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

        if (fragment == null) {
            mCreateEfakturaSEFragment = CreateEfakturaSEFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), mCreateEfakturaSEFragment, TAG_FRAGMENT).commit();
        } else if (fragment instanceof CreateEfakturaSEFragment) {
            mCreateEfakturaSEFragment = (CreateEfakturaSEFragment) fragment;
        }

    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    public void providerSelected(Provider provider) {
        final String title = getString(R.string.payment_agreements_efakturaSE_create_title);
        final String message = getString(R.string.payment_agreements_efakturaSE_create_confirmation_label) + " " + provider.getName();
        showConfirmationDialog(title, message, DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE);
    }

    @Override
    public void questionOk(int requestCode) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE == requestCode) {
            // The fragment stores the selected provider before it calls providerSelected here, so
            // its id can still be read once the user confirms.
            Intent intent = CreateEfakturaSEWebviewActivity.getLauncherIntent(this, mCreateEfakturaSEFragment.getSelectedProviderId());
            startActivity(intent);
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    public void acceptTermsNeeded() {
        // Starts as true so the terms open right away when no view has focus and there is no
        // keyboard to hide.
        boolean keyBoardClosed = true;

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Shows the terms once the keyboard has been hidden
            ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    displayTermsFragment();
                }
            };
            // hideSoftInputFromWindow returns true when it will hide the keyboard, and then the
            // receiver opens the terms once hiding is done. A false return means there was nothing
            // to hide, so the terms are opened directly below.
            keyBoardClosed = !inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
        }

        if (keyBoardClosed) {
            displayTermsFragment();
        }
    }

    @Override
    public void eFakturaCreated() {
        finish();
    }

    private void displayTermsFragment() {
        final Intent intent = CreateEfakturaSETermsActivity.getLauncherIntent(CreateEfakturaSEActivity.this);
        this.startActivityForResult(intent, ACCEPT_TERMS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACCEPT_TERMS_REQUEST) {
            // Terms were accepted, so the fragment retries the provider load that failed earlier.
            // Any other result ends the flow.
            if (resultCode == RESULT_OK) {
                mCreateEfakturaSEFragment.termsAccepted();
            } else {
                finish();
            }

        }
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
