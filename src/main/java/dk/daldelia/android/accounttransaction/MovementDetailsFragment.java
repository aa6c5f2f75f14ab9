/*
 * Shows one transaction's details: header text, amount, an optional spending category header, and
 * a label/value list. newInstance stores the transaction and two flags as arguments.
 * onActivityCreated restores the transaction and details from saved state, or takes the
 * transaction from the arguments. The TaskProvider loads details from AccountTransactionService by
 * the transaction's entity key, and displayDetails stores them, tells the host through
 * Callback.detailsLoaded and renders. The host can push an edited transaction in through
 * updateTransaction. updateView dereferences both transaction and transactionDetails, so it runs
 * only once both are set.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

public class MovementDetailsFragment extends TaskManagerFragment<Void, TransactionDetailsImpl> {
    private static final String DATA_TRANSFER = MovementDetailsFragment.class.getName() + ".Transfer";
    private static final String DATA_ORIGINAL_TRANSACTION = MovementDetailsFragment.class.getName()
            + ".Transaction";
    private static final String DATA_UPDATED_TRANSACTION = MovementDetailsFragment.class.getName()
            + ".UpdatedTransaction";
    private static final String DATA_IS_SPENDING_OVERVIEW = MovementDetailsFragment.class.getName()
            + ".IsSpendingOverview";
    private static final String DATA_IS_LIQUIDITY_ZONE = MovementDetailsFragment.class.getName()
            + ".IsLiquidityZone";
    private Bundle savedInstance;
    private TransactionDetails transactionDetails;
    private Transaction transaction;
    private boolean isStartedFromSpendingOverview;
    private boolean isLiquidityZone;
    /**
     * The host activity, cast in onAttach; it receives detailsLoaded and category header clicks.
     */
    private Callback listener;

    /**
     * Returns a new MovementDetailsFragment
     * 
     * @param newTransaction
     *    the transaction for this fragment
     * @param isSpendingOverview
     *    flag if activity is called from spending overview
     * @param isLiquidityZone
     *    flag if activity is called from liquidityZone
     * @return 
     *    a new movementDetailsFragment
     */
    public static MovementDetailsFragment newInstance(Transaction newTransaction, boolean isSpendingOverview, boolean isLiquidityZone) {
        MovementDetailsFragment fragment;
        fragment = new MovementDetailsFragment();
        fragment.setArguments(new Bundle());
        // Flags are stored as Serializable Booleans and read back with getBoolean, which defaults
        // to false when missing.
        fragment.getArguments().putSerializable(DATA_ORIGINAL_TRANSACTION, newTransaction);
        fragment.getArguments().putSerializable(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        fragment.getArguments().putSerializable(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback, or this cast throws ClassCastException.
        listener = (Callback) activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movement_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        this.savedInstance = savedInstanceState;
        isStartedFromSpendingOverview = getArguments().getBoolean(DATA_IS_SPENDING_OVERVIEW);
        isLiquidityZone = getArguments().getBoolean(DATA_IS_LIQUIDITY_ZONE);

        // Saved state wins, so an edited transaction survives recreation instead of being replaced
        // by the original one in the arguments.
        if (savedInstanceState != null) {
            this.transactionDetails = (TransactionDetails) savedInstanceState.getSerializable(DATA_TRANSFER);
            this.transaction = (Transaction) savedInstanceState.getSerializable(DATA_UPDATED_TRANSACTION);
        } else if (this.transaction == null) {
            this.transaction = (Transaction) getArguments().getSerializable(DATA_ORIGINAL_TRANSACTION);
        }

        // With saved details the view is rebuilt immediately; otherwise it waits for the load
        // task's displayDetails.
        if (this.transactionDetails != null && this.transaction != null) {
            updateView();
        }

        // Only negative amounts make the category header clickable for recategorization; the click
        // passes the details held at that moment.
        if (this.transaction != null && this.transaction.getAmount().getValue() < 0 ) {
            getView().findViewById(R.id.spendingCategoryHeader).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSpendingOverviewLabelClicked(transactionDetails);
				}
			});
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the details and the current, possibly edited, transaction so that a recreated
        // fragment need not reload them.
        outState.putSerializable(DATA_TRANSFER, this.transactionDetails);
        outState.putSerializable(DATA_UPDATED_TRANSACTION, this.transaction);
    }
    
    private void displayDetails(TransactionDetailsImpl transactionDetails) {
        // A null load result is ignored: no details are stored, the host is not told, and the view
        // is not updated.
        if (transactionDetails == null) {
            return;
        }
        this.transactionDetails = transactionDetails;
        // The host is told first so it can show its Edit item, then the view is filled.
        this.listener.detailsLoaded();
        updateView();
    }

    /**
     * Updates content of the form based on the given transaction.
     *
     * @param updatedTransaction
     *    the new transaction
     */
    public void updateTransaction(Transaction updatedTransaction, TransactionDetailsImpl transactionDetails) {
        this.transaction = updatedTransaction;
        // Null details keep the previously loaded ones, so a transaction-only update still
        // renders.
        if (transactionDetails != null) {
            this.transactionDetails = transactionDetails;
        }
        updateView();
    }
    
    private void updateView() {

        getView().findViewById(R.id.header).setVisibility(View.VISIBLE);

        setText(R.id.header_twoline_textFirst, this.transaction.getText());

        TextView firstView = (TextView) getView().findViewById(R.id.header_twoline_textFirst);
        final String hintText = this.transaction.getOriginalText();
        // The original text becomes the hint, which a TextView shows when the edited text is
        // empty.
        firstView.setHint(hintText);

        // The amount comes from the details, not from the transaction.
        setAmountText(R.id.header_twoline_textSecond, this.transactionDetails.getAmount());

        // The category header appears only when started from spending overview or liquidity zone,
        // the transaction is a MOVEMENT, and spending overview is enabled in the configuration.
        if ((isStartedFromSpendingOverview || isLiquidityZone) && this.transaction.getTransactionType() == AccountTransaction.TransactionType.MOVEMENT &&
                AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()) {
            FrameLayout icon = (FrameLayout) getView().findViewById(R.id.spending_circleViewIcon);
            LinearLayout spendingCategoryHeader = (LinearLayout) getView().findViewById(R.id.spendingCategoryHeader);
            spendingCategoryHeader.setVisibility(View.VISIBLE);

            // Cleared first so repeated updateView calls don't stack circles.
            icon.removeAllViews();
            Icon image = this.transactionDetails.getIcon();

            if (image != null && image.getName() != null && image.getColor() != null) {
                // The icon name must match a drawable resource name; getIdentifier returns 0 for
                // no match, and then no circle is drawn.
                int res = getActivity().getResources().getIdentifier(image.getName(), "drawable", getActivity().getPackageName());

                if (res != 0) {
                    // A "#" is prefixed, so a color of "FF0000" becomes "#FF0000"; the second
                    // color is white.
                    SpendingOverviewCircle spendingOverviewCicle = new SpendingOverviewCircle(getActivity(), "#" + image.getColor(), "#FFFFFF",
                            null, res);
                    icon.addView(spendingOverviewCicle);
                }
            }

            if (this.transactionDetails != null && this.transactionDetails.getCategoryLabel() != null
                    && this.transactionDetails.getSubCategoryLabel() != null) {
                ((TextView) getView().findViewById(R.id.spendingCategoryLabel)).setText(this.transactionDetails.getCategoryLabel());
                ((TextView) getView().findViewById(R.id.spendingSubCategoryLabel)).setText(this.transactionDetails.getSubCategoryLabel());
                
                // The accessibility text is the action string followed by the labels, e.g.
                // "<action>: Food, Groceries".
                String description = getContext().getResources().getString(R.string.spendingoverview_recategorization_action_contentDescription)
                        + ": " + this.transactionDetails.getCategoryLabel() + ", " + this.transactionDetails.getSubCategoryLabel();
                spendingCategoryHeader.setContentDescription(description);
            }
        }

        ((ListView) getView().findViewById(R.id.listView)).setAdapter(new LabelValueAdapter(getActivity(), this.transactionDetails.getLabelValuePair()));
    }

    @Override
    protected TaskProvider<Void, TransactionDetailsImpl> getTaskProvider() {
        return new TaskProvider<Void, TransactionDetailsImpl>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, TransactionDetailsImpl> loadData(AbstractResponseListener<TransactionDetailsImpl> listener) {
                // Needs a non-null transaction, because its entity key identifies the movement to
                // load.
                return AccountTransactionService.getAccountMovementDetail(listener, transaction.getEntityKey());
            }

            @Override
            public void dataLoaded(TransactionDetailsImpl data) {
                displayDetails(data);
            }
        };
    }

    @Override
    public boolean isLoaded() {
        // True once details are present, whether from the service, saved state, updateTransaction
        // or setTransactionDetails.
        return transactionDetails != null;
    }

    public TransactionDetails getTransactionDetails() {
        return this.transactionDetails;
    }

    protected void setTransactionDetails(TransactionDetails transactionDetails) {
        this.transactionDetails = transactionDetails;
    }
    
    /**
     * Callback methods
     */
    interface Callback {

        /**
         * Callback to Activity for telling that the fragment has loaded, so it
         * can update the options menu with findings from the details
         */
        void detailsLoaded();

        void onSpendingOverviewLabelClicked(TransactionDetails transactionDetails);
    }
}
