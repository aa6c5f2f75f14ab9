package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceipt;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptItemViewModel;

import java.util.ArrayList;

/**
 * A list of OutboxReceipt.
 */
public class OutboxReceiptListFragment extends AbstractTaskFragment {

    private static final String TAG;
    private static final String DATA_RECEIPT_LIST;

    static {
        // Tag for log messages only.
        TAG = OutboxReceiptListFragment.class.getSimpleName() + "_TAG";
        // The fully qualified class name prefixes the key, so it cannot clash with other keys
        // written to the same saved-state Bundle.
        DATA_RECEIPT_LIST = OutboxReceiptListFragment.class.getName() + ".DATA_RECEIPT_LIST";
    }

    /**
     * Set in onAttach to the hosting activity and used when a row is clicked.
     */
    private Callback mListener;

    /**
     * Replaced only by a successful non-null load, so a failed refresh shows the previously loaded
     * receipts again.
     */
    private OutboxReceipt[] mReceipts;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;

    /**
     * Rebuilt from mReceipts after every load and written to the saved state, so it must stay a
     * Serializable ArrayList.
     */
    private ArrayList<OutboxReceiptItemViewModel> mReceiptsItemList;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public OutboxReceiptListFragment() {
    }

    public static AbstractTaskFragment newInstance() {

        AbstractTaskFragment fragment = new OutboxReceiptListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement Callback, otherwise this cast throws
        // ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outbox_receipt_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, after onCreateView, because the fragment's view must already
        // exist.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mEmptyView = (TextView) this.getView().findViewById(R.id.empty);
        mRecyclerView = (RecyclerView) this.getView().findViewById(android.R.id.list);

        // Set layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // A fresh creation, or a recreation before any item list was saved, calls the service;
        // otherwise the saved item list is shown without a network call.
        if (savedInstanceState == null
                || savedInstanceState.getSerializable(DATA_RECEIPT_LIST) == null) {
            loadReceiptsAndRefreshView();
        } else {
            // Restore the saved item list instead of loading again

            mReceiptsItemList = (ArrayList<OutboxReceiptItemViewModel>)
                    savedInstanceState.getSerializable(DATA_RECEIPT_LIST);

            // Set adapter
            mRecyclerView.setAdapter(new OutboxReceiptsAdapter(mReceiptsItemList));

            // The adapter was set just above, so refreshView swaps the list on that adapter
            // instead of creating another.
            refreshView(mReceiptsItemList);
        }

        // A pull-to-refresh uses the same running guard as the first load. isRefreshing() is true
        // then, so the cache is invalidated first.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReceiptsAndRefreshView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the view-model list is saved; mReceipts stays null after recreation until the next
        // successful load.
        outState.putSerializable(DATA_RECEIPT_LIST, mReceiptsItemList);
    }

    /**
     * Tries to load receipts if service is not in {@link #isRunning()} state.
     * <p/>
     * Preconditions: none
     * <p/>
     * Effects : if {@link #isRunning()} has no effect.
     * Otherwise, shows the progress indicator unless refreshing by swipe,
     * and loads receipts passing a {@link AbstractResponseListener} for controlling
     * the actual receipts service call.
     */
    protected void loadReceiptsAndRefreshView() {
        // Check if running
        if (isRunning()) {
            return;
        }

        // During a pull the swipe layout shows its own spinner, so the progress indicator is shown
        // only for other loads.
        if (!mSwipeRefreshLayout.isRefreshing())
            showProgressIndicator();

        // Set running
        running();

        // Only a pull-to-refresh invalidates the cached receipts; the initial load goes straight
        // to loadReceipts.
        if (mSwipeRefreshLayout.isRefreshing()) {
            invalidateCacheAndLoadReceipts();
        } else {
            loadReceipts();
        }
    }

    /**
     * Invalidate cache and then load receipts
     */
    private void invalidateCacheAndLoadReceipts() {
        // Names the cache path dropped before the reload.
        ArrayList<String> paths = new ArrayList<>();
        paths.add("receipts");
        // Loading is chained in done() rather than success(), so an invalidation error is only
        // logged and the receipts are still reloaded.
        CoreService.invalidateCache(new AbstractResponseListener<Void>(this) {
            /**
             * What to do in case of having error (asynchronously).
             * <p/>
             * Logs the error.
             *
             * @param error the error
             */
            @Override
            public void error(NetworkError error, Void result) {
                Log.e(TAG, "Error invalidating cache");
            }

            /**
             * What to do on completion.
             * <p/>
             * Loads the receipts.
             */
            @Override
            public void done() {
                loadReceipts();
            }

            /**
             * What to do in case of being successful.
             * <p/>
             * Nothing.
             *
             * @param result the results as received from the service
             */
            @Override
            public void success(Void result) {
            }
        }, paths);
    }

    /**
     * Load receipts
     */
    private void loadReceipts() {
        OutboxService.getReceipts(new AbstractResponseListener<OutboxReceipt[]>(this) {
            /**
             * What to do in case of being successful.
             * <p/>
             * Stores the received receipts.
             *
             * @param result the results as received from the service
             */
            @Override
            public void success(OutboxReceipt[] result) {
                // Update list
                if (result != null) {
                    mReceipts = result;
                }
            }

            /**
             * What to do on completion.
             * <p/>
             * At the end, the service is set as if it was not running anymore
             * while the progress indicator is cleared and the view refreshed.
             */
            @Override
            public void done() {

                // Running stopped
                stopped();

                // Ends the pull-to-refresh spinner; this is also called when the load did not
                // start from a swipe.
                mSwipeRefreshLayout.setRefreshing(false);

                // Hide indicator
                hideProgressIndicator();

                // Refresh view
                refreshView(getOutboxReceiptsItemList());
            }
        });
    }

    /**
     * Reset recycler view adapter for given receipts item list, and update views of fragment.
     *
     * @param receiptItemList which are items for the recycler view to display.
     */
    private void refreshView(ArrayList<OutboxReceiptItemViewModel> receiptItemList) {
        // This is null after the first fresh load, because onActivityCreated sets no adapter on
        // that path.
        OutboxReceiptsAdapter adapter = (OutboxReceiptsAdapter) mRecyclerView.getAdapter();
        // An empty list hides the RecyclerView and shows the empty message, leaving the adapter
        // untouched.
        if (receiptItemList.size() > 0) {
            // Show list
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            if (adapter == null) {
                mRecyclerView.setAdapter(new OutboxReceiptsAdapter(receiptItemList));
            } else {
                // The existing adapter is reused. notifyDataSetChanged rebinds every row because
                // no per-item change is computed.
                adapter.list = receiptItemList;
                adapter.notifyDataSetChanged();
            }
        } else {
            // Show no results message
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Packing a list of OutboxReceipt into OutboxReceiptsItem (ViewModel).
     *
     * @return a list of OutboxReceiptItemViewModel.
     */
    private ArrayList<OutboxReceiptItemViewModel> getOutboxReceiptsItemList() {
        // Always a new list, also kept in mReceiptsItemList so the saved state matches what is
        // displayed. If mReceipts is null the list is empty and the empty view shows.
        mReceiptsItemList = new ArrayList<>();

        if (mReceipts != null) {
            for (OutboxReceipt i : mReceipts) {
                mReceiptsItemList.add(new OutboxReceiptItemViewModel(i));
            }
        }

        return mReceiptsItemList;

    }

    /**
     * Implemented by the hosting activity; receives the receipt of the tapped row.
     */
    interface Callback {

        void onReceiptSelected(OutboxReceipt receipt);
    }

    private class OutboxReceiptsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<OutboxReceiptItemViewModel> list;

        OutboxReceiptsAdapter(ArrayList<OutboxReceiptItemViewModel> list) {
            this.list = list;

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.outbox_receipt_item, parent, false);
            viewHolder = new ViewHolderReceipt(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OutboxReceiptItemViewModel item = list.get(position);

            ViewHolderReceipt viewHolderReceipt = (ViewHolderReceipt) holder;

            // The plural label is used only for counts above 1; both 0 and 1 take the singular
            // label, e.g. "0 " plus the singular text.
            if (item.getReceipt().getPaymentsCounts().getAll() > 1)
                viewHolderReceipt.getPaymentsTextView().setText(item.getReceipt().getPaymentsCounts().getAll() + " " + getString(R.string.outbox_receipts_payments_label));
            else
                viewHolderReceipt.getPaymentsTextView().setText(item.getReceipt().getPaymentsCounts().getAll() + " " + getString(R.string.outbox_receipts_payment_label));

            viewHolderReceipt.getAmountTextView().setText(item.getReceipt().getPaymentsAmounts().getTotal().getLocalizedValue());

            // Reads the amount text back, so it must follow the setText above.
            viewHolderReceipt.getAmountTextView().setContentDescription(getString(R.string.outbox_amount_label) + " " + viewHolderReceipt.getAmountTextView().getText());

            viewHolderReceipt.getDateTextView().setText(item.getReceipt().getReceivedDateText());

            viewHolderReceipt.getDateTextView().setContentDescription(getString(R.string.outbox_receipts_date_contentDescription) + " " + viewHolderReceipt.getDateTextView().getText());

            viewHolderReceipt.getErrorTextView().setText(item.getReceipt().getPaymentsCounts().getRejected().toString());

            viewHolderReceipt.getErrorTextView().setContentDescription(viewHolderReceipt.getErrorTextView().getText() + " " + getString(R.string.outbox_receipts_status_rejected_contentDescription));

            // The waiting column shows waiting plus received: 2 waiting and 3 received displays
            // "5".
            int waitingAndReceived = item.getReceipt().getPaymentsCounts().getWaiting() + item.getReceipt().getPaymentsCounts().getReceived();
            viewHolderReceipt.getWaitingTextView().setText(String.valueOf(waitingAndReceived));

            viewHolderReceipt.getWaitingTextView().setContentDescription(viewHolderReceipt.getWaitingTextView().getText() + " " + getString(R.string.outbox_receipts_status_waiting_contentDescription));

            viewHolderReceipt.getApprovedTextView().setText(item.getReceipt().getPaymentsCounts().getApproved().toString());

            viewHolderReceipt.getApprovedTextView().setContentDescription(viewHolderReceipt.getApprovedTextView().getText() + " " + getString(R.string.outbox_receipts_status_approved_contentDescription));
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows.
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        public ArrayList<OutboxReceiptItemViewModel> getList() {
            return list;
        }

        public class ViewHolderReceipt extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView paymentsTextView;
            private TextView amountTextView;
            private TextView dateTextView;
            private TextView errorTextView;
            private TextView waitingTextView;
            private TextView approvedTextView;

            /**
             * Constructor takes a view.
             *
             * @param v of type View.
             */
            public ViewHolderReceipt(View v) {
                super(v);

                v.setOnClickListener(this);

                paymentsTextView = (TextView) v.findViewById(R.id.payments);
                amountTextView = (TextView) v.findViewById(R.id.amount);
                dateTextView = (TextView) v.findViewById(R.id.date);
                errorTextView = (TextView) v.findViewById(R.id.error);
                waitingTextView = (TextView) v.findViewById(R.id.waiting);
                approvedTextView = (TextView) v.findViewById(R.id.approved);
            }


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The clicked view's position in the layout manager indexes the adapter's current
                // list.
                int itemPosition = mRecyclerView.getLayoutManager().getPosition(v);

                OutboxReceiptItemViewModel item = list.get(itemPosition);

                mListener.onReceiptSelected(item.getReceipt());
            }

            public TextView getPaymentsTextView() {
                return paymentsTextView;
            }

            public TextView getAmountTextView() {
                return amountTextView;
            }

            public TextView getDateTextView() {
                return dateTextView;
            }

            public TextView getErrorTextView() {
                return errorTextView;
            }

            public TextView getWaitingTextView() {
                return waitingTextView;
            }

            public TextView getApprovedTextView() {
                return approvedTextView;
            }
        }
    }
}
