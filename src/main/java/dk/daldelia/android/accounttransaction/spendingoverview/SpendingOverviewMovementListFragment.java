/*
 * Shows one subcategory's transactions for an interval as a list page inside the spending overview
 * pager. newInstance stores the subcategory and interval key as arguments, and onActivityCreated
 * reads them back, builds the adapter, header and row clicks, and restores any saved transactions.
 * Loading follows the TaskManagerFragment contract: isLoaded depends on whether transactions is
 * set, loadData requests data from SpendingOverviewService, and dataLoaded stores the response and
 * shows it. Taps on movement rows go to the hosting activity through Callback, which onAttach
 * requires the activity to implement.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.ListViewPager;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.accounttransaction.AccountTransactionAdapter;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.SpendingOverviewTransactionRequest;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps the transaction list of a subcategory into a fragment for use in a ViewPager
 * and handles delegation of its events.
 */
public class SpendingOverviewMovementListFragment extends TaskManagerFragment<Void, Transaction[]> {

    static final String DATA_ACCOUNT = "DATA_ACCOUNT";

    private static final String ARGUMENTS_SUBCATEGORY = SpendingOverviewMovementListFragment.class.getSimpleName() + ".ARGUMENTS_SUBCATEGORY";
    private static final String ARGUMENTS_INTERVAL_ENTITYKEY = SpendingOverviewMovementListFragment.class.getSimpleName() + ".ARGUMENTS_INTERVAL_ENTITYKEY";
    private static final String DATA_TRANSACTION_LIST = SpendingOverviewMovementListFragment.class.getSimpleName() + ".DATA_TRANSACTION_LIST";

    private static final int DAYS_TO_LOAD = 1000;
    private static final int DAYS_TO_LOAD_BEFORE_TODAY = 1000;
    /**
     * All three values are 1000 and are passed to AccountTransactionAdapter's constructor in the
     * order BEFORE_TODAY, DAYS_TO_LOAD, MAX.
     */
    private static final int MAX_DAYS_TO_LOAD = 1000;

    /**
     * The hosting activity, set in onAttach; row clicks are forwarded to it.
     */
    private Callback listener;
    private AccountTransactionAdapter mAdapter;
    private SubCategory subCategory;
    private EntityKey intervalEntityKey;
    /**
     * Null means not loaded, which isLoaded checks; it is saved and restored with the fragment
     * state.
     */
    private Transaction[] transactions;

    /**
     * Builds a movement list for a subcategory
     * @param subCategory the subcategory
     * @param entityKey the entityKey
     * @return the fragment
     */
    public static SpendingOverviewMovementListFragment newInstance(SubCategory subCategory, EntityKey entityKey) {
        SpendingOverviewMovementListFragment fragment = new SpendingOverviewMovementListFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENTS_SUBCATEGORY, subCategory);
        arguments.putSerializable(ARGUMENTS_INTERVAL_ENTITYKEY, entityKey);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accountmovements_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The subcategory must be non-null, because its amount currency and its label are read
        // right after.
        subCategory = (SubCategory) getArguments().getSerializable(ARGUMENTS_SUBCATEGORY);
        intervalEntityKey = (EntityKey) getArguments().getSerializable(ARGUMENTS_INTERVAL_ENTITYKEY);

        // Created once per fragment instance, so a rebuilt view reuses the existing adapter, which
        // uses the subcategory's currency.
        if (mAdapter == null) {
            mAdapter = new AccountTransactionAdapter(DAYS_TO_LOAD_BEFORE_TODAY, DAYS_TO_LOAD, MAX_DAYS_TO_LOAD, this,
                    subCategory.getAmount().getCurrency(), true, true);
        }

        // Needs getView to be non-null, which holds here because onCreateView has already returned
        // the inflated layout.
        setUpHeader();

        ListViewPager listView = getListView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                AccountTransaction transaction = mAdapter.getItem(pos);
                // Only MOVEMENT rows open details; taps on any other row type are ignored.
                switch (transaction.getTransactionType()) {
                    case MOVEMENT:
                        // The row position is mapped through getMovementPosition and passed with
                        // the adapter's full transaction list, so the details screen opens at that
                        // entry.
                        listener.onTransactionSelected(mAdapter.getMovementPosition(pos), mAdapter.getTransactionsList().toArray(new Transaction[]{}));
                        break;

                    default:
                        break;

                }
            }
        });

        if (savedInstanceState != null) {
            // Restored transactions are shown at once, and isLoaded then reports true.
            transactions = MobilebankApplication.getArray(savedInstanceState.get(DATA_TRANSACTION_LIST), Transaction.class);
            if (transactions != null) {
                setNewTransactionsList(transactions);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing if the adapter is not built yet or the list is null, and it does not set the
     * transactions field; callers do that.
     */
    public void setNewTransactionsList(Transaction[] newTransactionsList) {
        if (mAdapter != null && newTransactionsList != null) {
            List<Transaction> transactionList = Arrays.asList(newTransactionsList);
            mAdapter.setTransactionList(transactionList);
            // If the adapter reports no rows after the update, the layout's empty view shows the
            // spending overview empty label.
            if (mAdapter.getCount() == 0) {
                TextView empty = (TextView) getView().findViewById(android.R.id.empty);
                empty.setText(R.string.spendingoverview_empty_list_label);
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, in which case nothing is restored in onActivityCreated.
        outState.putSerializable(DATA_TRANSACTION_LIST, transactions);
    }

    private void setUpHeader() {
        HeaderTwoLine headline = (HeaderTwoLine) getView().findViewById(R.id.account_movements_header);
        headline.setTextFirst(subCategory.getLabel());
    }

    private ListViewPager getListView() {
        // Returns null when the view has not been created or has been destroyed.
        return getView() != null ? (ListViewPager) getView().findViewById(R.id.listViewPager) : null;
    }

    @Override
    protected boolean isLoaded() {
        return transactions != null;
    }

    @Override
    protected TaskProvider<Void, Transaction[]> getTaskProvider() {
        return new TaskProvider<Void, Transaction[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> loadData(AbstractResponseListener<Transaction[]> listener) {
                return getTransactions(listener);
            }

            @Override
            public void dataLoaded(Transaction[] response) {
                // Null responses are ignored, and so are results that arrive after the fragment is
                // detached, when getView in setNewTransactionsList would be null.
                if (response != null && isAdded()) {
                    transactions = response;
                    setNewTransactionsList(transactions);
                }
            }
        };
    }

    protected AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> getTransactions(AbstractResponseListener<Transaction[]> listener) {
        // The request combines the shared interval key with this page's subcategory key.
        SpendingOverviewTransactionRequest parameters = new SpendingOverviewTransactionRequest(intervalEntityKey, subCategory.getEntityKey());
        return SpendingOverviewService.getTransactions(listener, parameters);
    }

    /**
     * Only replaces the field and does not refresh the list; the activity passes null here after a
     * category change so the data counts as not loaded.
     */
    protected void setTransactions(Transaction[] transactions) {
        this.transactions = transactions;
    }

    /**
     * Interface for callback of transaction selections
     */
    public static interface Callback {
        /**
         * pos is an index into transactionList, which holds the adapter's full list of
         * transactions.
         */
        public void onTransactionSelected(int pos, Transaction[] transactionList);
    }

    /**
     * Groups an id array, a transaction and a position into one object with final fields.
     */
    static class AccountTransactionLauncher {
        final String[] ids;
        final AccountTransaction transaction;
        final int position;

        public AccountTransactionLauncher(String[] ids, AccountTransaction transaction, int position) {
            this.ids = ids;
            this.transaction = transaction;
            this.position = position;
        }
    }
}
