/*
 * Opens the details of one custody transaction. getLauncherIntent puts both the custody and the
 * transaction into the intent as serializable extras. onCreate reads both back and passes them to
 * a CustodyMovementDetailsFragment, added to the main content frame under a fixed tag. As in
 * CustodyMovementActivity, the activity is secure, shows the up button and does not depend on
 * service settings.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyMovementDetailsActivity extends AbstractTaskActivity {
    /**
     * Fragment tag that onCreate searches for, so a fragment restored after recreation is reused.
     */
    private static final String TAG_INVESTMENT_TRANSACTION_FRAGMENT = CustodyMovementDetailsActivity.class.getName() +
            "TAG_INVESTMENT_TRANSACTION_FRAGMENT";

    /**
     * The two extra keys are prefixed with this class name, so they differ from the similarly
     * named keys in CustodyMovementActivity and CustodyFragment.
     */
    private static final String TAG_INVESTMENT_TRANSACTION_SELECTED = CustodyMovementDetailsActivity.class.getName() +
            "TAG_INVESTMENT_TRANSACTION_SELECTED";

    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementDetailsActivity.class.getName() +
            "TAG_INVESTMENT_CUSTODY_SELECTED";

    /**
     * Takes the custody as well as the transaction so the details fragment receives both.
     */
    static Intent getLauncherIntent(Context context, CustodyDetailsModel custody, CustodyTransaction custodyTransaction) {
        Intent intent = new Intent(context, CustodyMovementDetailsActivity.class);

        intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        intent.putExtra(TAG_INVESTMENT_TRANSACTION_SELECTED, custodyTransaction);

        return intent;
    }

    /*
        AbstractTaskActivity
     */
    @Override
    protected int getTitleId() {
        return R.string.investment_custody_movements_details_information_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        CustodyMovementDetailsFragment startfragment = (CustodyMovementDetailsFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_TRANSACTION_FRAGMENT);

        // The fragment is created only when none with the tag exists; otherwise the restored
        // fragment keeps its own arguments and the extras are not read again.
        if (startfragment == null) {
            CustodyDetailsModel custody = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED);
            CustodyTransaction transaction = (CustodyTransaction) getIntent().getSerializableExtra(TAG_INVESTMENT_TRANSACTION_SELECTED);
            startfragment = CustodyMovementDetailsFragment.newInstance(custody, transaction);
            fragmentManager
                    .beginTransaction()
                    .add(getMainContentFrameResourceId(), startfragment, TAG_INVESTMENT_TRANSACTION_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Returns true for any configuration, so the screen is opened regardless of service
        // settings.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
