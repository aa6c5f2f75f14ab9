/*
 * Shows one account's movements in an expandable list with up to three groups: future payments,
 * reservations and booked transactions. onActivityCreated builds the adapter once from resource
 * day limits, applies any fresh list from the host activity, builds the header through the
 * configured State and wires the click and load-more listeners. Transaction pages come from
 * getTransactions, which picks the credit-card or regular search service from the arguments and
 * reads the date window from the adapter. Results pass through addAccountTransaction into the
 * adapter, which hides the loading footer and refreshes the empty text. Future payments load only
 * when their group is first tapped. The host activity must implement Callback.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderThreeLine;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PullToloadMoreTransformer;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.EntityKeyMapper;
import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Show a list of transactions. The user is able to get details by selecting an item.
 */
public abstract class AbstractAccountMovementListFragment extends
        TaskManagerFragment<Void, dk.daldelia.android.accounttransaction.model.AccountMovements> {
    /**
     * The account to show in the {@link dk.daldelia.android.accounttransaction.model.AccountMovements}
     * list.
     */
    static final String DATA_ACCOUNT = "DATA_ACCOUNT";
    private static final String DATA_FUTURE_PAYMENTS_IN_TOTAL = "DATA_FUTURE_PAYMENTS_IN_TOTAL";
    private static final String DATA_RESERVED_PAYMENTS_IN_TOTAL =
            "DATA_RESERVED_PAYMENTS_IN_TOTAL";
    private static final String DATA_TRANSACTION_LIST_TO_DATE = "DATA_TRANSACTION_LIST_TO_DATE";
    /**
     * Whether future payments may be loaded for the account.
     */
    private static final String DATA_LOAD_FUTURE_PAYMENTS_ENABLED =
            AbstractAccountMovementListFragment.class.getName()
                    + "DATA_LOAD_FUTURE_PAYMENTS_ENABLED";
    private static final String DATA_FUTURE_PAYMENT_LIST =
            AbstractAccountMovementListFragment.class.getName() + "DATA_FUTURE_PAYMENT_LIST";
    private static final String DATA_TRANSACTION_LIST =
            AbstractAccountMovementListFragment.class.getName() + "DATA_TRANSACTION_LIST";
    /**
     * Creditcard transactions are requested through a different service.
     */
    private static final String DATA_IS_CREDIT_CARD =
            AbstractAccountMovementListFragment.class.getName() + "DATA_IS_CREDIT_CARD";
    /**
     * Argument key read by isSharedFavouriteAccount. It is absent when the three-flag
     * createInitialArgsBundle was used, so the read then yields false.
     */
    private static final String DATA_IS_SHARED_FAVOURITE_ACCOUNT =
            AbstractAccountMovementListFragment.class.getName()
                    + "DATA_IS_SHARED_FAVOURITE_ACCOUNT";
    /**
     * Whether cached data should be cleared when transactions are requested.
     */
    private static final String DATA_CLEAR_CACHE_REQUESTED =
            AbstractAccountMovementListFragment.class.getName() + "DATA_CLEAR_CACHE_REQUESTED";
    private static final String DATA_RESERVATION_LIST =
            AbstractAccountMovementListFragment.class.getName() + "DATA_RESERVATION_LIST";
    protected boolean reservationsRequested = false;
    /**
     * Expandadble group index for the Future payments. Can change at runtime. If future payments
     * are enabled this index will be 0.
     */
    private static int GROUP_INDEX_FUTURE_PAYMENTS = 0;
    /**
     * Reset in onActivityCreated: 1 when the future-payments group is shown, otherwise 0, the same
     * index as GROUP_INDEX_FUTURE_PAYMENTS. Because the field is static, its value is shared by
     * every instance of this class and holds whatever the most recent onActivityCreated set.
     */
    private static int GROUP_INDEX_RESERVED_PAYMENTS = 1;
    /**
     * Expandadble group index for the transactions. Can change at runtime. Result of {@link
     * #isFuturePaymentsEnabled()}
     */
    private static int GROUP_INDEX_TRANSACTIONS = 2;
    /**
     * Extended adapter for showing expandable lists.
     */
    private AccountTransactionExpandableAdapter mAdapter;
    /**
     * This footer will be part of the list to show for the user when the application loads more
     * payments.
     */
    private LinearLayout mListFooter;
    /**
     * Formatted future-payments total. Kept on the instance so that onActivityCreated can hand it
     * to the adapter again when the view is rebuilt for the same fragment.
     */
    private String mFuturePaymentsInTotal;
    /**
     * Formatted reservations total set by setTotalAmountForReservedPayments. It may be an empty
     * string when the total amount was null. onActivityCreated hands it back to the adapter.
     */
    private String mReservedPaymentsInTotal;
    /**
     * Host activity, cast in onAttach. It receives the selection events and can supply an updated
     * transaction list when the view is created.
     */
    private Callback mListener;
    /**
     * Created once per instance. init is called on every onActivityCreated, with the current
     * activity and the loading label.
     */
    private PullToloadMoreTransformer mPullToloadMoreTransformer = null;

    /**
     * Stores the account plus the future-payments and clear-cache flags. These are read back by
     * getAccount, isFuturePaymentsEnabled and isClearCacheRequested. The credit-card and
     * shared-favourite keys are left out, so both read as false.
     */
    protected static Bundle createInitialArgsBundle(Account account,
            boolean loadFuturePaymentsEnabled,
            boolean clearCacheRequested) {
        Bundle args = new Bundle();
        args.putSerializable(DATA_ACCOUNT, account);
        args.putBoolean(DATA_LOAD_FUTURE_PAYMENTS_ENABLED, loadFuturePaymentsEnabled);
        args.putBoolean(DATA_CLEAR_CACHE_REQUESTED, clearCacheRequested);
        return args;
    }

    /**
     * Adds the credit-card flag, which makes getTransactions use the credit-card search service.
     * It also adds the shared-favourite flag read by isSharedFavouriteAccount.
     */
    protected static Bundle createInitialArgsBundle(Account account,
            boolean loadFuturePaymentsEnabled,
            boolean isCreditCard,
            boolean isSharedFavouriteAccount,
            boolean clearCacheRequested) {
        Bundle args = createInitialArgsBundle(account, loadFuturePaymentsEnabled,
                clearCacheRequested);
        args.putBoolean(DATA_IS_CREDIT_CARD, isCreditCard);
        args.putBoolean(DATA_IS_SHARED_FAVOURITE_ACCOUNT, isSharedFavouriteAccount);
        return args;
    }

    /**
     * The cast throws ClassCastException when the activity does not implement Callback. Attaching
     * therefore requires a Callback host.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    /**
     * The layout must contain android.R.id.empty, R.id.listViewPager and
     * R.id.account_movements_header, because later lookups cast those views without checking for
     * null.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accountmovements_listview_ext, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the account may not show movements, a fixed message is shown and the method returns
        // before any adapter is created. mAdapter then stays null, and isLoaded stops at its first
        // operand so it never touches the adapter.
        if (!getAccount().mayShowAccountMovement()) {
            TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
            emptyView.setText(R.string.account_noAccountMovment_label);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Three limits read from integer resources are passed straight into the adapter
        // constructor. getTransactions later reads the adapter's from and to dates rather than
        // these values.
        int MAX_DAGE_TO_DOWNLOAD = getResources().getInteger(
                R.integer.account_movements_max_days_to_download);
        int DAGE_PR_HENTNING = getResources().getInteger(
                R.integer.account_movements_days_pr_request);
        int MAX_DAGE_AFTER_TODAY = getResources().getInteger(
                R.integer.account_movements_max_days_to_load_before_today);
        // Inflated with no parent and not yet attached. showLoadingFooter adds it to the list or
        // removes it as requests start and finish.
        mListFooter = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.accountmovements_listview_footer, null);

        final Account account = getAccount();
        // The adapter is built only once per fragment instance, so rows already loaded survive a
        // view rebuild. The last argument shows the future-payments group only when the account
        // supports it and the argument enables it.
        if (this.mAdapter == null) {
            AccountTransactionConfigurationProvider.getInstance()
                    .isSpendingOverviewEnabled();
            mAdapter = new AccountTransactionExpandableAdapter(
                    DAGE_PR_HENTNING,
                    MAX_DAGE_TO_DOWNLOAD,
                    MAX_DAGE_AFTER_TODAY,
                    this,
                    account.getCurrency(),
                    false,
                    account.isLiquidityZone(),
                    account.supportFuturePayments() && isFuturePaymentsEnabled());
        }

        // A non-null array from the host replaces the adapter's transaction list. A null array
        // means the host has nothing new.
        final Transaction[] updatedTransactionList = mListener.getUpdatedTransactionList(this);
        if (updatedTransactionList != null) {
            setNewTransactionsList(updatedTransactionList);
        }

        // The header layout comes from whichever State AccountTransactionConfigurationProvider
        // returns, for example NOState or DefaultState.
        setUpHeader();

        final ExpandableListViewPager listView = getListView();

        if (mPullToloadMoreTransformer == null) {
            mPullToloadMoreTransformer = new PullToloadMoreTransformer();
        }
        mPullToloadMoreTransformer.init(getActivity(),
                getResources().getString(R.string.transactions_loadingMorePayments_label));
        // The adapter must be set before the groups are expanded below, because expandGroup refers
        // to group positions that the adapter provides.
        listView.setAdapter(mAdapter, mPullToloadMoreTransformer);
        // With future payments the groups are future 0, reserved 1, transactions 2. Without them
        // only two groups exist: reserved 0 and transactions 1, and the future index also reads 0,
        // which is the reservations group.
        if (getAccount().supportFuturePayments() && isFuturePaymentsEnabled()) {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 1;
            GROUP_INDEX_TRANSACTIONS = 2;
        } else {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 0;
            GROUP_INDEX_TRANSACTIONS = 1;
        }
        // Transactions and reservations open at once. The future-payments group stays collapsed
        // until it is tapped.
        listView.expandGroup(GROUP_INDEX_TRANSACTIONS);
        listView.expandGroup(GROUP_INDEX_RESERVED_PAYMENTS);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override public boolean onGroupClick(ExpandableListView listView, View view,
                    int groupPosition, long id) {
                // On the first tap of the future-payments group, loading starts and true consumes
                // the click, so the group does not expand while it is still empty. The success
                // handler expands it once data arrives. When the future group is absent, index 0
                // is the reservations group, but the support and enabled checks fail, so false
                // lets it toggle normally.
                if (groupPosition == GROUP_INDEX_FUTURE_PAYMENTS
                        && account.supportFuturePayments()
                        && isFuturePaymentsEnabled()
                        && !mAdapter.isFuturePaymentsLoading()
                        && !mAdapter.isFuturePaymentsLoaded()) {
                    AbstractAccountMovementListFragment.this
                            .getFuturePayments(getAccount().getId());
                    return true;
                }
                // After the future payments have loaded, or while they are loading, clicks fall
                // through to the list's own expand and collapse.
                return false;
            }
        });
        // Set listeners

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override public boolean onChildClick(ExpandableListView expandableListView, View view,
                    int groupPosition, int childPosition, long id) {

                // The child's transaction type decides which callback runs. childPosition is the
                // index inside its group, and it is passed together with that group's full list
                // taken from the adapter.
                AccountTransaction transaction =
                        mAdapter.getChild(groupPosition, childPosition);
                switch (transaction.getTransactionType()) {
                    case FUTURE_PAYMENT:
                        mListener
                                .onFuturePaymentSelected(childPosition, getAccount().getId(),
                                        mAdapter.getFuturePayments());
                        return true;
                    case MOVEMENT:
                        mListener
                                .onTransactionSelected(childPosition,
                                        mAdapter.getTransactionsList()
                                                .toArray(new Transaction[0]),
                                        getAccount().isLiquidityZone());
                        return true;
                    case RESERVATION:
                        mListener
                                .onReservationSelected(childPosition, mAdapter.getReservationList()
                                        .toArray(new Reservation[0]));
                        return true;
                }
                // Any other transaction type returns false, which leaves the click to the list's
                // default handling.
                return false;
            }
        });

        // Each load-more pull sends a new search with the adapter's current from and to dates. The
        // result is appended through the success handler in getTransactions().
        listView.setLoadMoreListener(new ExpandableListViewPager.LoadMoreListener() {
            @Override public void loadMoreItems() {
                getTransactions();
            }
        });
        // Runs after the adapter is set, so the empty text matches any rows kept from an earlier
        // view or supplied by the host.
        showEmptyText();

        // Totals stored by earlier loads are shown again on the new view. The adapter is reused,
        // but these labels are set explicitly.
        if (this.mFuturePaymentsInTotal != null) {
            mAdapter.setFuturePaymentsSecondText(this.mFuturePaymentsInTotal);
        }

        if (this.mReservedPaymentsInTotal != null) {
            mAdapter.setReservedPaymentsSecondText(this.mReservedPaymentsInTotal);
        }
    }

    /**
     * Only the superclass state is saved. The totals and the adapter live in instance fields.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignored before the adapter exists or for a null array. Arrays.asList wraps the array as a
     * fixed-size list backed by it, and that list replaces the adapter's transaction list.
     */
    public void setNewTransactionsList(final Transaction[] allDownloadedTransactions) {
        if ((this.mAdapter == null) || (allDownloadedTransactions == null)) {
            return;
        } else {
            List<Transaction> list = Arrays.asList(allDownloadedTransactions);
            this.mAdapter.setTransactionList(list);
        }
    }

    /**
     * Used for load-more. success ignores a null result or a fragment that is no longer added. A
     * missing reservations array is replaced by an empty one, because addAccountTransaction passes
     * both arrays to Arrays.asList, which throws on null.
     */
    private AsyncTaskWrapper<Void, dk.daldelia.android.accounttransaction.model.AccountMovements>
    getTransactions() {
        return getTransactions(
                new AbstractResponseListener<dk.daldelia.android.accounttransaction.model.AccountMovements>(
                        this) {

                    @Override public void success(
                            dk.daldelia.android.accounttransaction.model.AccountMovements
                                    accountMovements) {
                        // In case we are canceled, we do not want all these events to be executed.
                        if ((accountMovements == null)
                                || !AbstractAccountMovementListFragment.this.isAdded()) {
                            return;
                        }

                        Reservation[] reservations = (accountMovements.getReservations() == null) ?
                                new Reservation[]{} : accountMovements.getReservations();
                        addAccountTransaction(accountMovements.getTransactions(), reservations);
                    }

                    // cancel runs stop itself, and done skips stop when the request was cancelled,
                    // so cleanup does not run twice.
                    @Override public void cancel() {
                        super.cancel();
                        stop();
                    }

                    @Override public void error(NetworkError error,
                            dk.daldelia.android.accounttransaction.model.AccountMovements storedResult) {
                        super.error(error, storedResult);

                        // error only removes the footer. Hiding the progress indicator and calling
                        // stopped are left to stop.
                        showLoadingFooter(false);
                    }

                    @Override public void done() {
                        super.done();
                        if (!isCanceled()) {
                            stop();
                        }
                    }

                    // Shared cleanup: hides the progress indicator, removes the footer and
                    // notifies the fragment that loading has stopped.
                    private void stop() {
                        AbstractAccountMovementListFragment.this.hideProgressIndicator();
                        showLoadingFooter(false);
                        AbstractAccountMovementListFragment.this.stopped();
                    }
                });
    }

    /**
     * Requires mAdapter to be non-null, because the search window comes from its from and to
     * dates. The subclass's requestReservations and the clear-cache argument are added to the
     * account's entity key. The footer is shown before the request, and each listener above hides
     * it when the request ends.
     */
    protected AsyncTaskWrapper<Void, dk.daldelia.android.accounttransaction.model.AccountMovements>
    getTransactions(final
    AbstractResponseListener<dk.daldelia.android.accounttransaction.model.AccountMovements> listener) {
        showLoadingFooter(true);

        Map<String, Object> entityKey = EntityKeyMapper.convertToTransactionSearchEntityKey(
                mAdapter.getFromDate(),
                mAdapter.getToDate(),
                requestReservations(),
                isClearCacheRequested(),
                getAccount().getEntityKey());

        // The credit-card argument, false when absent, chooses between the credit-card search and
        // the regular account search. Both take the same listener and entity key.
        AsyncTaskWrapper<Void, dk.daldelia.android.accounttransaction.model.AccountMovements>
                asyncTask = (getArguments().getBoolean(DATA_IS_CREDIT_CARD)) ?
                AccountTransactionService.getAccountCreditcardSearch(listener, entityKey) :
                AccountTransactionService.getAccountSearch(listener, entityKey);

        return asyncTask;
    }

    /**
     * Retrieve the Future payments.
     */
    private void getFuturePayments(String accountId) {

        mAdapter.showFuturePaymentsLoading(true);
        FuturePaymentService.getFuturePayments(
                new AbstractResponseListener<PendingTransfer>(this) {
                    @Override public void error(NetworkError error,
                            PendingTransfer cachedResult) {
                        super.error(error, cachedResult);
                        mAdapter.showFuturePaymentsLoading(false);
                    }

                    @Override public void done() {
                        super.done();
                        mAdapter.showFuturePaymentsLoading(false);
                    }

                    @Override public void success(PendingTransfer pendingTransfer) {
                        if (!isAdded() || getListView() == null) {
                            return;
                        }

                        List<AccountTransaction> transactions = null;
                        // A null transfer, a null payments array or an empty one all count as no
                        // future payments and lead to the toast branch.
                        if ((pendingTransfer != null)
                                && (pendingTransfer.getPayments() != null)
                                && (pendingTransfer.getPayments().length > 0)) {
                            // The array is cast to AccountTransaction[], and toArray(new
                            // FuturePaymentListItem[0]) later copies the rows into a
                            // FuturePaymentListItem array. Every element must therefore be a
                            // FuturePaymentListItem, or ArrayStoreException is thrown.
                            transactions =
                                    Arrays.asList((AccountTransaction[]) pendingTransfer
                                            .getPayments());
                        }

                        if (transactions != null) {

                            // Update the label above the list and open the first group.
                            // Make sure we expanded the Future payment group.
                            getListView().expandGroup(GROUP_INDEX_FUTURE_PAYMENTS);

                            Amount amountTotal = pendingTransfer.getAmountTotal();

                            // The formatted total has no currency code here. When the total's
                            // currency differs from the account's, the code is appended after a
                            // space: a EUR total on a DKK account reads as the label followed by "
                            // EUR".
                            String futurePaymentsInTotal =
                                    getContext().getResources().getString(
                                            R.string.transactions_amountAndCurreny_label_android,
                                            MobilebankConfiguration.getInstance()
                                                    .formatAmount(amountTotal, false));

                            if ((amountTotal.getCurrency() != null) &&
                                    (getAccount() != null) &&
                                    (getAccount().getCurrency() != null) &&
                                    !amountTotal.getCurrency().equals(getAccount().getCurrency())) {

                                futurePaymentsInTotal +=
                                        " " + amountTotal.getCurrency();
                            }

                            // Remember total.
                            mFuturePaymentsInTotal = futurePaymentsInTotal;
                            // The adapter shows the total next to the future-payments group title.
                            // The stored copy lets onActivityCreated set it again.
                            mAdapter.setFuturePaymentsSecondText(mFuturePaymentsInTotal);

                            // Setup data.
                            addFuturePaymentsTransaction((AccountTransaction[]) transactions
                                    .toArray(new FuturePaymentListItem[0]));

                        } else {
                            // Shown when the transfer has no payments. The group keeps whatever
                            // rows the adapter already held.
                            DefaultToast.createText(AbstractAccountMovementListFragment.this.getActivity(),
                                    R.string.futurePaymentDetails_empty_label, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Scroll list to the top.
                        ExpandableListView listView = getListView();
                        // The list jumps to the position equal to the number of future payments
                        // and then scrolls smoothly back to position 0. With no future rows it
                        // stays where it is.
                        if (listView != null) {
                            if (mAdapter.getFuturepaymentsList().size() > 0) {
                                listView.setSelection(mAdapter.getFuturepaymentsList().size());
                                listView.smoothScrollToPosition(0);
                            }
                        }
                    }
                }, accountId);
    }

    /**
     * loadData reuses getTransactions with the listener supplied by the base class. dataLoaded
     * sets the reservations total before adding rows, and a missing reservations array becomes an
     * empty one.
     */
    @Override protected TaskProvider<Void, AccountMovements> getTaskProvider() {
        return new TaskProvider<Void, AccountMovements>() {
            @Override public AsyncTaskWrapper<Void, AccountMovements> loadData(
                    AbstractResponseListener<AccountMovements> listener) {
                return getTransactions(listener);
            }

            @Override public void dataLoaded(AccountMovements data) {
                // The reserved total and the transaction rows are only set while the fragment is
                // attached.
                if ((data != null) && isAdded()) {
                    // Set the total amount for reserved payments.
                    setTotalAmountForReservedPayments(data.getTotalReservationsAmount());
                    TransactionImpl[] transactions = data.getTransactions();
                    Reservation[] reservations = (data.getReservations() == null) ?
                            new Reservation[]{} : data.getReservations();
                    addAccountTransaction(transactions, reservations);
                }
            }
        };
    }

    /**
     * A null amount gives an empty string, which clears the label. Otherwise the formatted amount
     * is used, with the currency code appended when it differs from the account's, as for the
     * future-payments total. Requires mAdapter to be non-null.
     */
    private void setTotalAmountForReservedPayments(Amount amountTotal) {

        String reservationsInTotal = "";
        if (amountTotal != null) {

            reservationsInTotal =
                    getContext().getResources().getString(
                            R.string.transactions_amountAndCurreny_label_android,
                            MobilebankConfiguration.getInstance()
                                    .formatAmount(amountTotal, false));

            if (amountTotal.getCurrency() != null
                    && getAccount() != null
                    && getAccount().getCurrency() != null
                    && !amountTotal.getCurrency().equals(getAccount().getCurrency())) {
                reservationsInTotal += " " + amountTotal.getCurrency();
            }
        }

        // Remember total.
        mReservedPaymentsInTotal = reservationsInTotal;
        mAdapter.setReservedPaymentsSecondText(mReservedPaymentsInTotal);
    }

    /**
     * Both arrays must be non-null, because Arrays.asList throws on a null array. This is why
     * callers replace missing reservations with an empty array.
     */
    private void addAccountTransaction(AccountTransaction[] tr, AccountTransaction[] reservations) {
        addAccountTransaction(Arrays.asList(tr), Arrays.asList(reservations));
    }

    private void addAccountTransaction(List<AccountTransaction> tr, List<AccountTransaction> res) {
        // The footer is removed before the rows are appended, so the load-more indicator
        // disappears with each delivered page. The empty text is re-evaluated afterwards.
        showLoadingFooter(false);
        mAdapter.addAccountTransaction(tr, res);
        showEmptyText();
    }

    private void addFuturePaymentsTransaction(AccountTransaction[] transactions) {
        addFuturePaymentsTransaction(Arrays.asList(transactions));
    }

    /**
     * Unlike addAccountTransaction, the footer is left alone, because future-payment loading uses
     * the adapter's own loading state instead of the footer.
     */
    private void addFuturePaymentsTransaction(List<AccountTransaction> transactions) {
        mAdapter.addFuturePayments(transactions);
        showEmptyText();
    }

    protected Account getAccount() {
        // The account is read back from the arguments bundle on every call. It is null when
        // DATA_ACCOUNT was never set.
        return (Account) getArguments().getSerializable(DATA_ACCOUNT);
    }

    protected boolean isFuturePaymentsEnabled() {
        // Defaults to true when the key is absent, so future payments are enabled unless the
        // arguments switch them off.
        return getArguments().getBoolean(DATA_LOAD_FUTURE_PAYMENTS_ENABLED, true);
    }

    /**
     * Return the account amount that will be shown in the header.
     *
     * @param account The account that holds the money
     */
    protected Amount getHeaderAmount(Account account) {
        // Used by DefaultState for the header's first value. Subclasses can override it to show a
        // different amount.
        return AccountConfigurationProvider.getInstance().getAmountPreferences()
                .getPrimaryAmount(account);
    }

    /**
     * Return the main list view for {@link dk.daldelia.android.accounttransaction.model
     * .AccountMovements} items.
     */
    private ExpandableListViewPager getListView() {
        // Returns null before the view exists or after it is gone, which is why showLoadingFooter
        // and the future-payments success handler check for null.
        return (getView() != null) ?
                (ExpandableListViewPager) getView().findViewById(R.id.listViewPager) : null;
    }

    /**
     * Requires mAdapter to be non-null. Shows the empty message when the adapter reports no rows
     * and hides it otherwise, and does nothing when there is no view.
     */
    private void showEmptyText() {
        if (getView() != null) {
            TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
            if (mAdapter.isEmpty()) {
                emptyTextView.setText(R.string.transactions_empty_label);
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override protected boolean isLoaded() {
        // true when the account may not show movements, since there is nothing to load, or when
        // the adapter reports its initial load. The left operand short-circuits before the
        // possibly null adapter is used.
        return !getAccount().mayShowAccountMovement() || mAdapter.isInitialLoad();
    }

    protected boolean isSharedFavouriteAccount() {
        return getArguments().getBoolean(DATA_IS_SHARED_FAVOURITE_ACCOUNT);
    }

    /**
     * Whether cached data should be cleared when transactions are requested.
     */
    protected boolean isClearCacheRequested() {
        return getArguments().getBoolean(DATA_CLEAR_CACHE_REQUESTED);
    }

    /**
     * Does nothing until the footer is inflated in onActivityCreated, or when there is no list
     * view. true adds the footer and false removes it.
     */
    private void showLoadingFooter(boolean show) {
        if (this.mListFooter == null) {
            return;
        }
        ExpandableListViewPager listView = getListView();
        if (listView == null) {
            return;
        }
        if (show) { // show footer
            listView.addFooterView(mListFooter);
        } else { // hide footer
            listView.removeFooterView(mListFooter);
        }
    }

    private void setUpHeader() {
        // The cast assumes the layout's header view is a HeaderThreeLine. The State decides which
        // labels and amounts fill its rows.
        final HeaderThreeLine listHeader = (HeaderThreeLine) getView()
                .findViewById(R.id.account_movements_header);
        final Account account = getAccount();
        AccountTransactionConfigurationProvider.getInstance()
                .getAbstractAccountMovementListFragmentState()
                .setUpHeader(getContext(), listHeader, account, this);
    }

    /**
     * Return true if reservations should be requested together with the transactions.
     */
    protected abstract boolean requestReservations();

    /**
     * Contract the host activity must meet. It receives selections from each group together with
     * that group's items and can supply a replacement transaction list.
     */
    public interface Callback {
        void onTransactionSelected(int position, Transaction[] transactions,
                boolean accountIsLiquidityZone);

        void onReservationSelected(int position, Reservation[] reservations);

        void onFuturePaymentSelected(int position, String accountId,
                FuturePaymentListItem[] transactions);

        /**
         * Return updated list of transactions.
         * <p/>
         * Return null if no new transactions are available.
         *
         * @return null, or an array of new transactions.
         */
        Transaction[] getUpdatedTransactionList(AbstractAccountMovementListFragment caller);
    }

    /**
     * Strategy for filling the header. AccountTransactionConfigurationProvider chooses the
     * implementation that setUpHeader uses.
     */
    public static interface State {

        /**
         * Setup the three line header.
         */
        void setUpHeader(Context context, HeaderThreeLine listHeader, Account account,
                AbstractAccountMovementListFragment fragment);
    }

    /**
     * Loans show the balance, taken from the secondary amount, first, with the available amount
     * below it only when it is present and differs from the amount. Other accounts show the
     * available amount first and the balance second, unless the amount equals the available
     * amount.
     */
    public static class NOState implements State {

        public void setUpHeader(Context context, HeaderThreeLine listHeader, Account account,
                AbstractAccountMovementListFragment fragment) {
            if (account.isLoan()) {
                listHeader.setTextFirst(R.string.transactions_balance_title);
                Amount balance = AccountConfigurationProvider
                        .getInstance().getAmountPreferences().getSecondaryAmount(account);

                String label = context.getString(R.string.app_amount_label_android,
                        fragment.getBankConfiguration().formatAmount(balance, true));

                // Zero counts as non-negative and uses the default colour. Only values below zero
                // get the error colour.
                if (balance.getValue() >= 0) {
                    listHeader.setTextSecond(label);
                } else {
                    listHeader.setTextSecond(label, fragment.getErrorTextColor());
                }

                // For loans, the available row appears only when an available amount exists and
                // its value differs from the account amount. Example: amount -500 and available
                // 200 shows both rows.
                if ((account.getAvailableAmount() != null) && (account.getAmount().getValue()
                        != account.getAvailableAmount().getValue())) {

                    listHeader.setTextThird(R.string.account_available_label);
                    listHeader.setTextFourth(
                            context.getString(R.string.app_amount_label_android,
                                    fragment.getBankConfiguration()
                                            .formatAmount(account.getAvailableAmount(), true)));
                } else {
                    listHeader.showThirdAndFourth(View.GONE);
                }

            } else {
                listHeader.setTextFirst(R.string.account_available_label);
                listHeader.setTextSecond(
                        context.getString(R.string.app_amount_label_android,
                                fragment.getBankConfiguration()
                                        .formatAmount(account.getAvailableAmount(), true)));

                // Example: a non-loan with amount 100 and available 80 shows "available 80" first
                // and the balance row below it. With 100 and 100 the third and fourth rows are
                // hidden.
                if (account.isLoan()
                        || (account.getAmount().getValue() == account.getAvailableAmount()
                        .getValue())) {
                    listHeader.showThirdAndFourth(View.GONE);
                } else {
                    listHeader.setTextThird(R.string.transactions_balance_title);
                    Amount balance = AccountConfigurationProvider
                            .getInstance().getAmountPreferences().getSecondaryAmount(account);
                    String label = context.getString(R.string.app_amount_label_android,
                            fragment.getBankConfiguration().formatAmount(balance, true));

                    if (balance.getValue() >= 0) {
                        listHeader.setTextFourth(label);
                    } else {
                        listHeader.setTextFourth(label, fragment.getErrorTextColor());
                    }
                }
            }
        }
    }

    /**
     * This state makes sure that we create the following header:
     * <p/>
     * <ul>
     * <li>First title: Balance label
     * <li>First value: - 12 DKK
     * <li>Second title: Available label
     * <li>Second value: 12 DKK
     * </ul>
     */
    public static class DefaultState implements State {

        /**
         * The first value is the fragment's header amount, which can be overridden, and it is
         * shown in the error colour when below zero. The available row appears only for non-loans
         * whose amount value differs from the available value.
         */
        @Override public void setUpHeader(Context context, HeaderThreeLine listHeader,
                Account account, AbstractAccountMovementListFragment fragment) {
            listHeader.setTextFirst(R.string.transactions_balance_title);

            Amount headerAmount = fragment.getHeaderAmount(account);
            final String label =
                    context.getString(R.string.app_amount_label_android, fragment
                            .getBankConfiguration().formatAmount(headerAmount, true));

            if (headerAmount.getValue() >= 0) {
                listHeader.setTextSecond(label);
            } else {
                listHeader.setTextSecond(label, fragment.getErrorTextColor());
            }

            // getAvailableAmount is dereferenced without a null check, so non-loan accounts must
            // carry an available amount. For loans, the first operand short-circuits before that
            // call.
            if (account.isLoan()
                    || (account.getAmount().getValue() == account.getAvailableAmount().getValue())) {
                listHeader.showThirdAndFourth(View.GONE);
            } else {
                listHeader.setTextThird(R.string.account_available_label);
                listHeader.setTextFourth(
                        context.getString(R.string.app_amount_label_android,
                                fragment.getBankConfiguration()
                                        .formatAmount(account.getAvailableAmount(), true)));
            }
        }
    }

    /**
     * A utility class defining data to find the transaction with the following information.
     */
    static class AccountTransactionLauncher {

        /**
         * Holds identifiers, a transaction and a position together as final fields set only in the
         * constructor.
         */
        final String[] ids;
        final AccountTransaction transaction;
        final int position;

        public AccountTransactionLauncher(String[] ids, AccountTransaction transaction,
                int position) {
            this.ids = ids;
            this.transaction = transaction;
            this.position = position;
        }
    }
}
