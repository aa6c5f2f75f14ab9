/*
 * Started with a provider id in its intent extras, and hosts a CreateEfakturaSEWebviewFragment
 * built from that id. Errors reported by the fragment are shown in a dialog tagged
 * ERROR_DIALOG_ID, and dismissing or confirming that dialog finishes the activity. Other dialog
 * codes are passed to the superclass.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.responses.StatusMessageApi;

public class CreateEfakturaSEWebviewActivity extends AbstractTaskActivity implements CreateEfakturaSEWebviewFragment.Callback {
    private static final String TAG_FRAGMENT = CreateEfakturaSEWebviewActivity.class.getName() + "_TAG_" + "WEBVIEWACTIVITY";
    private final static String ARG_PROVIDER_ID = CreateEfakturaSEWebviewActivity.class.getName() + "_PROVIDER_ID";
    private CreateEfakturaSEWebviewFragment mCreateEfakturaSEWebviewFragment;

    private static final int ERROR_DIALOG_ID = 666;

    /**
     * The id is required, because onCreate reads it back from the extras when it builds the
     * fragment.
     */
    public static Intent getLauncherIntent(final Context context, final String providerId) {
        Intent intent = new Intent(context, CreateEfakturaSEWebviewActivity.class);
        intent.putExtra(ARG_PROVIDER_ID, providerId);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the restored fragment is found by tag. A new one is built only on first
        // creation.
        mCreateEfakturaSEWebviewFragment = (CreateEfakturaSEWebviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (mCreateEfakturaSEWebviewFragment == null) {
            CreateEfakturaSEWebviewFragment fragment = CreateEfakturaSEWebviewFragment.newInstance(getIntent().getExtras().getString(ARG_PROVIDER_ID));

            getSupportFragmentManager().beginTransaction().replace(getMainContentFrameResourceId(), fragment, TAG_FRAGMENT).commit();
        }
    }

    @Override
    public void error(StatusMessageApi error) {
        // ERROR_DIALOG_ID is passed as the dialog type, which errorDismissed checks to decide
        // whether to close.
        commitErrorDialog(error.getTitle(), error.getMessage(), false, 0, ERROR_DIALOG_ID);
    }

    @Override
    public void errorDismissed(int dialogType, int requestCode) {
        if (ERROR_DIALOG_ID == dialogType) {
            finish();
        } else {
            super.errorDismissed(dialogType, requestCode);
        }
    }

    @Override
    public void questionOk(int requestCode) {
        // Handles the same code here, so confirming the error dialog also finishes the activity.
        if (ERROR_DIALOG_ID == requestCode) {
            finish();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    protected boolean closeOnError() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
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
