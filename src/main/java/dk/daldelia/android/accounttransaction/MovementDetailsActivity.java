/*
 * Shows a swipeable pager of account movement details, one MovementDetailsFragment per
 * transaction, starting at the page given in the launch intent. One launcher overload puts the
 * transaction array into the session, while the position and flags travel as intent extras;
 * onCreate reads the array out of the session and removes it, so this.transactions is then the
 * working copy. The Edit menu item opens MovementDetailsUpdateActivity for the current page. Its
 * result replaces that array entry and is pushed into the fragment, or held as a pending update
 * until the pager creates it. The array is written back to the session on save and on finish, so
 * callers and recreated instances can read the edited list.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.HashMap;

/**
 * List details for an account movement
 * 
 *
 */
public class MovementDetailsActivity extends AbstractTaskActivity implements MovementDetailsFragment.Callback {

    /**
     * Keys are the class name with a suffix appended directly, with no separator between them.
     */
    private static final String DATA_TRANSACTIONS = MovementDetailsActivity.class.getName() + "DATA_TRANSACTIONS";
    private static final String DATA_SELECTED_POS = MovementDetailsActivity.class.getName() + "SELECTED_POSITION";
    private static final String DATA_IS_SPENDING_OVERVIEW = MovementDetailsActivity.class.getName() + "DATA_IS_SPENDING_OVERVIEW";
    private static final String DATA_IS_LIQUIDITY_ZONE = MovementDetailsActivity.class.getName() + "DATA_IS_LIQUIDITY_ZONE";

    /**
     * Stays null when the session holds no list; the adapter then reports zero pages.
     */
    private Transaction[] transactions = null;
    private MovementDetailPagerAdapter adapter;
    private MenuItem editMenuItem;
    private MobilebankViewPager pager;
    private boolean isSpendingOverview;
    private boolean isLiquidityZone;
    /**
     * Pending edit held when the current page has no registered fragment; instantiateItem applies
     * it and clears updatedTransaction.
     */
    private Transaction updatedTransaction;
    private TransactionDetailsImpl updatedTransactionDetails;

    public static final int REQUEST_CODE_MOVEMENTDETAILS = 444;

    /**
     * Delivers an intent that launches this activity. Adds transactions to the
     * session
     *
     * @param context
     *            context required for launching an activity
     * @param position
     *            the position to call up
     * @param isSpendingOverview
     *            flag if activity is called from spending overview
     * @param isLiquidityZone
     *            flag if activity is called from liquidityZone
     * @param transactions
     *            a list of transactions to put in the carrousel
     * @return intent with transaction details
     */
    public static Intent getLauncherIntent(Context context, int position, boolean isSpendingOverview, boolean isLiquidityZone, Transaction[] transactions) {
        // Only this overload fills the session, so the other one depends on the list already being
        // stored there.
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);

        Intent intent = new Intent(context, MovementDetailsActivity.class);
        intent.putExtra(DATA_SELECTED_POS, position);
        intent.putExtra(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        intent.putExtra(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return intent;
    }

    /**
     * Writes no transactions; it relies on CURRENT_TRANSACTION_LIST already being in the session,
     * e.g. left there by onSaveInstanceState or doFinish.
     */
    public static Intent getLauncherIntent(Context context, int position, boolean isSpendingOverview, boolean isLiquidityZone) {
        Intent intent = new Intent(context, MovementDetailsActivity.class);
        intent.putExtra(DATA_SELECTED_POS, position);
        intent.putExtra(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        intent.putExtra(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session list and flags are read on every create. onSaveInstanceState stores the list back
        // into the session so a recreated activity finds it again.
        this.transactions = (Transaction[]) MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);
        isSpendingOverview = getIntent().getBooleanExtra(DATA_IS_SPENDING_OVERVIEW, false);
        isLiquidityZone = getIntent().getBooleanExtra(DATA_IS_LIQUIDITY_ZONE, false);
        // Removed right after reading, so until it is written back, this.transactions is the only
        // copy.
        MobilebankApplication.removeSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);

        // Defaults to the first page; onSaveInstanceState rewrites this extra so a recreated
        // activity reopens the page that was showing.
        int selectedPos = getIntent().getIntExtra(DATA_SELECTED_POS, 0);

        pager = getViewPager();
        this.adapter = new MovementDetailPagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(selectedPos);
        // The indicator gets the same start position so it matches the pager.
        getLinePageIndicator().setViewPager(pager, selectedPos);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // From spending overview no menu is inflated, so editMenuItem stays null and detailsLoaded
        // has nothing to show.
        if (isSpendingOverview) {
            return true;
        }

        getMenuInflater().inflate(R.menu.accountmovement_details_menu, menu);
        editMenuItem = menu.findItem(R.id.action_movementdetails_edit);
        editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem actionMenuItem) {
                // Sends the current fragment's loaded details to the edit screen; the result comes
                // back under REQUEST_CODE_MOVEMENTDETAILS_UPDATE.
                startActivityForResult(MovementDetailsUpdateActivity.getLauncherIntent(getMobilbankApplication(), adapter.getCurrentFragment()
                            .getTransactionDetails()), MovementDetailsUpdateActivity.REQUEST_CODE_MOVEMENTDETAILS_UPDATE);
                return true;
            }
        });
        
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled edits and any result without extras are ignored, including results for
        // REQUEST_CODE_RECATEGORIZATION.
        if (data == null || data.getExtras() == null) {
            return;
        }
        
        if (requestCode == MovementDetailsUpdateActivity.REQUEST_CODE_MOVEMENTDETAILS_UPDATE  && resultCode == RESULT_OK) {
            Transaction newTransaction = (TransactionImpl) data.getExtras().getSerializable(MovementDetailsUpdateActivity.DATA_NEW_TRANSACTION);
            TransactionDetailsImpl newTransactionDetails = (TransactionDetailsImpl) data.getExtras().getSerializable(
                    MovementDetailsUpdateActivity.DATA_NEW_TRANSACTION_DETAILS);

            // The current page may have no registered fragment yet, e.g. right after recreation;
            // the edit is then kept until instantiateItem applies it.
            if (adapter.getRegisteredFragment(pager.getCurrentItem()) == null) {
                this.updatedTransaction = newTransaction;
                this.updatedTransactionDetails = newTransactionDetails;
            } else {
                adapter.getRegisteredFragment(pager.getCurrentItem()).updateTransaction(newTransaction, newTransactionDetails);
            }
            // Replacing the array entry lets getItem build recreated fragments from the edited
            // transaction, and lets the saved or returned list include it.
            transactions[pager.getCurrentItem()] = newTransaction;
        // Spending Overview does not display menu item Edit 
        } else if (requestCode == SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION && resultCode == RESULT_OK) {
            // A successful recategorization ends this screen too, returning RESULT_OK and the list
            // through doFinish.
            doFinish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through doFinish, so the caller always gets RESULT_OK and finds the possibly
        // edited list in the session.
        doFinish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getIntent().putExtra(DATA_SELECTED_POS, getViewPager().getCurrentItem());
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);
    }

    private void doFinish() {
        // Stored before finishing so the caller can read the edited list from
        // CURRENT_TRANSACTION_LIST.
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected int getTitleId() {
        return R.string.transactionDetails_title;
    }

    @Override
    public void detailsLoaded() {
        if (editMenuItem != null) {
            this.editMenuItem.setVisible(true);
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    /**
     * Pager adapter over this.transactions that creates one details fragment per entry and applies
     * any pending edit to the current page.
     */
    private class MovementDetailPagerAdapter extends MobilbankFragmentStatePagerAdapter<MovementDetailsFragment> {

        @Override
        public int getCount() {
            return transactions != null ? transactions.length : 0;
        }
        
        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            final MovementDetailsFragment fragment = (MovementDetailsFragment) super.instantiateItem(viewGroup, position);

            // Applies the pending edit only to the page being shown. Clearing updatedTransaction
            // stops it being applied again; the stale details are ignored while it is null.
            if (updatedTransaction != null && position == pager.getCurrentItem()) {
                fragment.updateTransaction(updatedTransaction, updatedTransactionDetails);
                updatedTransaction = null;
            }

            return fragment;
        }

        /**
         * Public Constructor
         */
        public MovementDetailPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Reads the array when each fragment is created, so pages see entries replaced in
            // onActivityResult.
            return MovementDetailsFragment.newInstance(transactions[position], isSpendingOverview, isLiquidityZone);
        }

        MovementDetailsFragment getCurrentFragment() {
            // Can return null when the current page's fragment is not registered.
            return getRegisteredFragment(getViewPager().getCurrentItem());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and recreate every page on a data set change
            // instead of keeping existing fragments.
            return POSITION_NONE;
        }
        
    }
    
    @Override
    public void onSpendingOverviewLabelClicked(TransactionDetails transactionDetails) {
    	// The entity key is passed on as a raw HashMap. The result returns under
    	// REQUEST_CODE_RECATEGORIZATION.
    	startActivityForResult(SpendingOverviewRecategorizationListActivity.getLauncherIntent(this, 
    			(HashMap) transactionDetails.getEntityKey(), transactionDetails.getText(),
    			transactionDetails.getCategoryLabel(), transactionDetails.getSubCategoryLabel()), 
    			SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
    }
}
