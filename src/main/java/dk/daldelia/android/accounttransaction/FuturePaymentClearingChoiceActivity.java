/*
 * Hosts the clearing-choice fragment, passing it the choices array from the launch intent. It
 * returns the picked choice as a RESULT_OK extra under DATA_CLEARING_CHOICE, or RESULT_CANCELED
 * with an empty intent. The fragment is added only on first creation, because after a restore the
 * fragment manager re-creates it.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class FuturePaymentClearingChoiceActivity extends AbstractTaskActivity implements
        FuturePaymentClearingChoiceFragment.Callback {

    static final String DATA_CLEARING_CHOICE = FuturePaymentClearingChoiceActivity.class.getName()
            + ".DATA_CLEARING_CHOICE";
    static final String DATA_CLEARING_CHOICE_LIST = FuturePaymentClearingChoiceActivity.class.getName()
            + ".DATA_CLEARING_CHOICE";

    /**
     * Builds the intent a caller starts for a result; the array goes into the intent as a
     * serializable extra.
     */
    public static Intent getLauncherIntent(Context context, FuturePaymentClearingChoice[] clearingChoices) {
        Intent intent = new Intent(context, FuturePaymentClearingChoiceActivity.class);
        intent.putExtra(DATA_CLEARING_CHOICE_LIST, clearingChoices);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Skipped on restore so a second fragment is not stacked over the restored one.
        if (savedInstanceState == null) {
            FuturePaymentClearingChoice[] clearingChoices = (FuturePaymentClearingChoice[]) getIntent()
                    .getSerializableExtra(DATA_CLEARING_CHOICE_LIST);
            fm.beginTransaction().add(getMainContentFrameResourceId(),
                    FuturePaymentClearingChoiceFragment.newInstance(clearingChoices)).commit();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.transfer_chooseClearingChoice_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfignetrationConfig) {
        // Offered only when the transfer service is enabled.
        return serviceConfignetrationConfig.isTransfer();
    }

    @Override
    public void onClearingSelected(FuturePaymentClearingChoice clearingChoice) {
        Intent intent = new Intent();
        // The caller reads the chosen value from the result intent under this key.
        intent.putExtra(DATA_CLEARING_CHOICE, clearingChoice);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected boolean isSecure() {
        // Marks the screen as secure in the base activity's terms.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }
}
