/*
 * Hosts MovementDetailsUpdateFragment to edit one movement's details and return the result to
 * MovementDetailsActivity. The details arrive as an intent extra. A tagged fragment lookup reuses
 * the existing fragment across recreation. Saving returns the edited transaction and details with
 * RESULT_OK; cancel returns RESULT_CANCELED with no data. The wizard navigation callbacks do
 * nothing, and the single page counts as both first and last.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

/**
 * Edits the details of an account movement
 * 
 *
 */
public class MovementDetailsUpdateActivity extends AbstractTaskActivity implements OnNavigationListener, MovementDetailsUpdateFragment.Callback {
    
    /**
     * Distinct from MovementDetailsActivity's 444, so onActivityResult can tell edit results
     * apart.
     */
    public static final int REQUEST_CODE_MOVEMENTDETAILS_UPDATE = 443;

    /**
     * Result extra keys read by MovementDetailsActivity.onActivityResult.
     */
    public static final String DATA_NEW_TRANSACTION = MovementDetailsUpdateActivity.class.getName() + "DATA_NEW_TRANSACTION";

    public static final String DATA_NEW_TRANSACTION_DETAILS = MovementDetailsUpdateActivity.class.getName()
            + "DATA_NEW_TRANSACTION_DETAILS";

    private static final String TAG_TRANSFERMESSAGE_FRAGMENT = MovementDetailsUpdateActivity.class.getName()
            + "TAG_TRANSFERMESSAGE_FRAGMENT";

    private static final String DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION = MovementDetailsUpdateActivity.class.getName()
            + "DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION";

    private MovementDetailsUpdateFragment fragment;

    private TransactionDetails transaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so a recreated activity reuses the restored fragment instead of adding
        // a second one.
        this.fragment = (MovementDetailsUpdateFragment) fragmentManager.findFragmentByTag(TAG_TRANSFERMESSAGE_FRAGMENT);

        this.transaction = (TransactionDetails) getIntent().getExtras().getSerializable(DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION);

        if (fragment == null) {
            // The details are read on every create but are only passed to a newly created
            // fragment.
            fragment = MovementDetailsUpdateFragment.newInstance(this.transaction);
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_TRANSFERMESSAGE_FRAGMENT).commit();
        }
    }

    /**
     * Factory method to get a launch intent for this activity.
     *
     * @param context
     *    context required for launching an activity
     * @param accountMovement
     *    with details for this transaction
     * @return
     *    returns intent with transaction details
     */
    static Intent getLauncherIntent(Context context, TransactionDetails accountMovement) {
        Intent intent = new Intent(context, MovementDetailsUpdateActivity.class);

        // With null details the extra is left out entirely.
        if (accountMovement != null) {
            intent.putExtra(DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION, accountMovement);
        }

        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.account_movementDetails_edit_title;
    }

    @Override
    protected boolean showActionbarUp() {
        // No up button; the screen closes through onTransactionUpdated or onCancel.
        return false;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public void onEditDoneOrNext() {
    }

    @Override
    public void onEditNext() {
    }

    @Override
    public void onTextChanged(AbstractTextFragment abstractTextFragment, String value, boolean isValid) {
    }

    @Override
    public void onTextSelected(AbstractTextFragment abstractTextFragment, String value, boolean isValid) {
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // The editor is a single page, so it is both first and last.
        return true;
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return true;
    }

    @Override
    public void onTransactionUpdated(TransactionImpl transaction, TransactionDetailsImpl transactionDetails) {
        // Confirms the save with a toast, then returns both edited objects under the
        // DATA_NEW_TRANSACTION keys.
        DefaultToast.showShortToast(getString(R.string.account_movementDetails_updateSaved_label));
        Intent intent = new Intent();
        intent.putExtra(DATA_NEW_TRANSACTION, transaction);
        intent.putExtra(DATA_NEW_TRANSACTION_DETAILS, transactionDetails);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancel() {
        // No data intent is set, so the caller's null-data check returns early.
        setResult(RESULT_CANCELED);
        finish();
    }

}
