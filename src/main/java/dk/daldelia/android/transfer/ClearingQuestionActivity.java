/*
 * Asks the user to choose a clearing type after a shared-payment error. The error type is received
 * through the launch intent and passed to a single ClearingQuestionFragment. The fragment reports
 * the choice through ClearingSet, which stores it and finishes. The choice is then returned as the
 * activity result under CLEARING_TYPE. Leaving without a choice returns RESULT_CANCELED.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;

public class ClearingQuestionActivity extends AbstractTaskActivity implements ClearingQuestionFragment.Callback {

    private static final String DATA_STATUS = ClearingQuestionActivity.class.getName() + ".DATA_STATUS";
    static final String CLEARING_TYPE = ClearingQuestionActivity.class.getName() + ".CLEARING_TYPE";
    private ClearingChoice transferType;

    public static Intent getLauncherIntent(Context context, SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType status) {
        final Intent intent = new Intent(context, ClearingQuestionActivity.class);
        intent.putExtra(DATA_STATUS, status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType exceptionType = (SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType) getIntent().getSerializableExtra(DATA_STATUS);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), ClearingQuestionFragment.newInstance(exceptionType)).commit();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.transfer_straksclearing_select_label;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return configuration.isTransfer();
    }

    @Override
    public void finish() {
        // The result is set in finish itself, so back navigation and every other exit path also
        // report the outcome: RESULT_OK with the choice, or RESULT_CANCELED without one.
        if (transferType != null) {
            final Intent intent = new Intent();
            intent.putExtra(CLEARING_TYPE, transferType);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void ClearingSet(ClearingChoice clearingType) {
        // The choice must be stored before finish runs, because finish builds the result from it.
        transferType = clearingType;
        finish();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

}
