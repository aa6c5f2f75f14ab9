/*
 * Loads the payments of one receipt from OutboxService, using the id passed in the fragment
 * arguments, and shows them in a RecyclerView with swipe-to-refresh. The payments are grouped into
 * rejected, waiting and approved sections, each headed by a total. On a fresh start
 * onActivityCreated triggers a load; after recreation it shows the saved rows instead. When a
 * request ends, done() rebuilds the rows through getOutboxReceiptPaymentsItemList and passes them
 * to refreshView, which creates the adapter or reuses it. Tapping a payment row passes its
 * LineItem to the host activity, which must implement Callback.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;
import dk.daldelia.android.sharedpayment.HeaderOneLineWithCounter;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPaymentItemViewModel;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPayments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OutboxReceiptPaymentsFragment extends AbstractTaskFragment {

    /**
     * Both bundle keys are prefixed with the class name so they cannot collide with keys used by
     * the base class or the activity.
     */
    private static final String DATA_RECEIPT_PAYMENTS_ID = OutboxReceiptPaymentsFragment.class.getName() + ".DATA_RECEIPT_PAYMENTS_ID";
    private static final String DATA_RECEIPT_PAYMENTS = OutboxReceiptPaymentsFragment.class.getName() + ".DATA_RECEIPT_PAYMENTS";

    /**
     * Each row view model carries one of these values, and the adapter switches on it both to
     * inflate and to bind the row.
     */
    private static final int VIEW_TYPE_RECEIPT_PAYMENT = 0;
    private static final int VIEW_TYPE_HEADER          = 1;
    private static final int VIEW_TYPE_EMPTY           = 2;

    /**
     * Holds the rows currently shown, including headers or the empty row. This list is what
     * onSaveInstanceState writes out, and each rebuild replaces it.
     */
    private ArrayList<OutboxReceiptPaymentItemViewModel> mReceiptPaymentsItemList;

    /**
     * Holds the last non-null server result, so a refresh that returns nothing keeps the previous
     * data. It is not saved with the instance state, so after recreation it stays null until a
     * load succeeds.
     */
    private OutboxReceiptPayments mReceiptPayments;

    interface Callback {
        void onPaymentSelected(LineItem item);
    }

    private Callback mListener;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The id is stored with putSerializable and read back with getString in getReceiptPaymentsId;
     * this works because the stored value is a String.
     */
    public static AbstractTaskFragment newInstance(String receiptPaymentsId) {
        AbstractTaskFragment fragment = new OutboxReceiptPaymentsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_RECEIPT_PAYMENTS_ID, receiptPaymentsId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the hosting activity does not implement
        // Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outbox_receipt_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        RecyclerView recyclerView = mRecyclerView = getView().findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // A restore skips the network call and shows the saved rows; the user has to swipe to
        // fetch fresh data.
        if (savedInstanceState == null) {
            loadPaymentsAndRefreshView();
        } else {
            mReceiptPaymentsItemList = (ArrayList<OutboxReceiptPaymentItemViewModel>) savedInstanceState.getSerializable(DATA_RECEIPT_PAYMENTS);
            // Because the adapter is set here, the refreshView call that follows finds it and only
            // notifies it of the change.
            mRecyclerView.setAdapter(new OutboxReceiptPaymentsAdapter(mReceiptPaymentsItemList));
            refreshView(mReceiptPaymentsItemList);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPaymentsAndRefreshView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_RECEIPT_PAYMENTS, mReceiptPaymentsItemList);
    }

    /**
     * The isRunning guard drops a swipe or a reload that arrives while a request is in flight.
     * running() and stopped() mark the start and end of each request.
     */
    protected void loadPaymentsAndRefreshView() {
        if (isRunning()) return;

        // During a swipe the SwipeRefreshLayout already shows its own spinner, so the separate
        // progress indicator is shown only for loads not started by a swipe.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            showProgressIndicator();
        }

        running();
        OutboxService.getReceiptPayments(new AbstractResponseListener<OutboxReceiptPayments>(this) {
            @Override
            public void success(OutboxReceiptPayments result) {
                // A null result leaves mReceiptPayments unchanged, so the list keeps showing the
                // earlier data.
                if (result != null) {
                    mReceiptPayments = result;
                }
            }

            @Override
            public void done() {
                // Clearing the running state here lets the next swipe start a new request.
                stopped();
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressIndicator();
                // Rebuilds from mReceiptPayments whether or not this request produced a new
                // result, unless there is none yet and restored rows are shown.
                refreshView(mReceiptPayments != null || mReceiptPaymentsItemList == null
                        ? getOutboxReceiptPaymentsItemList() : mReceiptPaymentsItemList);
            }
        }, getReceiptPaymentsId());
    }

    /**
     * The first call installs the adapter. Later calls swap in the new list and call
     * notifyDataSetChanged, which rebinds every row.
     */
    private void refreshView(ArrayList<OutboxReceiptPaymentItemViewModel> receiptPaymentsItemList) {
        OutboxReceiptPaymentsAdapter adapter = (OutboxReceiptPaymentsAdapter) mRecyclerView.getAdapter();
        if (adapter == null) {
            mRecyclerView.setAdapter(new OutboxReceiptPaymentsAdapter(receiptPaymentsItemList));
        } else {
            adapter.list = receiptPaymentsItemList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The method also assigns mReceiptPaymentsItemList, so the state saved later matches what is
     * displayed.
     */
    private ArrayList<OutboxReceiptPaymentItemViewModel> getOutboxReceiptPaymentsItemList() {
        mReceiptPaymentsItemList = new ArrayList<>();

        ArrayList<OutboxReceiptPaymentItemViewModel> approved = new ArrayList<>();
        ArrayList<OutboxReceiptPaymentItemViewModel> waiting = new ArrayList<>();
        ArrayList<OutboxReceiptPaymentItemViewModel> rejected = new ArrayList<>();

        if (mReceiptPayments != null) {
            List<LineItem> receiptPayment = mReceiptPayments.getLineItems();
            for (LineItem item : receiptPayment) {
                // Statuses are compared in upper case using Locale.ROOT, so "approved" matches
                // too. Any status other than the four listed is left out of every section.
                String status = item.getStatus().toUpperCase(Locale.ROOT);
                switch (status) {
                    case "REJECTED":
                        rejected.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, item));
                        break;
                    // Received payments are listed in the waiting section
                    case "RECEIVED":
                    case "WAITING":
                        waiting.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, item));
                        break;
                    case "APPROVED":
                        approved.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, item));
                        break;
                }
            }
        }

        // The header goes in at index 0 of its section. Its sum comes from the totals in
        // getPaymentsAmounts, not from adding up the rows below it.
        if (rejected.size() > 0) {
            rejected.add(0, new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_HEADER, null, getString(R.string.outbox_receipts_sectionheader_rejected_title), mReceiptPayments.getPaymentsAmounts().getRejected()));
        }
        if (waiting.size() > 0) {
            // The waiting section lists both WAITING and RECEIVED items, so its header adds both
            // totals; for example, waiting 100 and received 50 give a header of 150.
            Amount sum = new Amount(mReceiptPayments.getPaymentsAmounts().getWaiting().getValue() + mReceiptPayments.getPaymentsAmounts().getReceived().getValue());
            waiting.add(0, new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_HEADER, null, getString(R.string.outbox_receipts_sectionheader_waiting_title), sum));
        }
        if (approved.size() > 0) {
            approved.add(0, new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_HEADER, null, getString(R.string.outbox_receipts_sectionheader_approved_title), mReceiptPayments.getPaymentsAmounts().getApproved()));
        }

        // Sections are added in the order rejected, waiting, approved. The empty row appears only
        // when no section has items, which includes the case where every status is unrecognised.
        if (approved.size() > 0 || waiting.size() > 0 || rejected.size() > 0) {
            mReceiptPaymentsItemList.addAll(rejected);
            mReceiptPaymentsItemList.addAll(waiting);
            mReceiptPaymentsItemList.addAll(approved);
        } else {
            // The empty row has a null sum; its binding reads only the text, so the sum is never
            // used.
            mReceiptPaymentsItemList.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_EMPTY, null, getString(R.string.outbox_receipts_payments_empty_label), null));
        }

        return mReceiptPaymentsItemList;
    }

    private String getReceiptPaymentsId() {
        return getArguments().getString(DATA_RECEIPT_PAYMENTS_ID);
    }

    private class OutboxReceiptPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * refreshView replaces this reference directly when the data is rebuilt.
         */
        private List<OutboxReceiptPaymentItemViewModel> list;

        public OutboxReceiptPaymentsAdapter(List<OutboxReceiptPaymentItemViewModel> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh;
            switch (viewType) {
                case VIEW_TYPE_RECEIPT_PAYMENT:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.outbox_receipt_payment_item, parent, false);
                    vh = new ViewHolderReceiptPayment(v);
                    break;
                case VIEW_TYPE_HEADER:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.outbox_receipt_payment_item_header, parent, false);
                    // Headers and the empty row are tagged no_divider, while payment rows carry no
                    // tag.
                    v.setTag("no_divider");
                    vh = new ViewHolderHeader(v);
                    break;
                case VIEW_TYPE_EMPTY:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.outbox_receipt_empty_item, parent, false);
                    v.setTag("no_divider");
                    vh = new ViewHolderEmpty(v);
                    break;
                default:
                    vh = null;
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row at this position decides which branch runs. It must match the holder type
            // chosen in onCreateViewHolder, or the cast fails.
            OutboxReceiptPaymentItemViewModel item = list.get(position);
            switch (item.getViewType()) {
                case VIEW_TYPE_RECEIPT_PAYMENT:
                    ViewHolderReceiptPayment vh = (ViewHolderReceiptPayment) holder;

                    vh.getReceiverTextView().setText(item.getReceiptPayment().getDebtorAccountText());

                    Amount amount = item.getReceiptPayment().getAmount();
                    vh.getAmountTextView().setText(amount.getLocalizedValue());
                    // The content description puts a spoken label in front of the displayed
                    // amount; the date below follows the same pattern.
                    vh.getAmountTextView().setContentDescription(getString(R.string.outbox_amount_label) + " " + vh.getAmountTextView().getText());

                    vh.getDateTextView().setText(item.getReceiptPayment().getPaymentDateText());
                    vh.getDateTextView().setContentDescription(getString(R.string.outbox_receipts_date_contentDescription) + " " + vh.getDateTextView().getText());

                    break;
                case VIEW_TYPE_HEADER:
                    ViewHolderHeader headerViewHolder = (ViewHolderHeader) holder;
                    headerViewHolder.getHeader().setTextFirst(item.getText());
                    // The header total is formatted by the bank configuration from the raw value,
                    // while payment rows use Amount.getLocalizedValue.
                    headerViewHolder.getHeader().setCounter(getBankConfiguration().formatAmount(item.getSum().getValue()));
                    headerViewHolder.getHeader().setContentDescription(headerViewHolder.getHeader().getText() + " "
                            + getString(R.string.outbox_amount_label) + " " + headerViewHolder.getHeader().getCounter());
                    break;
                case VIEW_TYPE_EMPTY:
                    ViewHolderEmpty emptyViewHolder = (ViewHolderEmpty) holder;
                    emptyViewHolder.text.setText(item.getText());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // A null list, such as one restored from a state that had no rows, shows no rows
            // instead of failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Only payment rows register a click listener; header and empty rows ignore taps.
         */
        public class ViewHolderReceiptPayment extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView receiverTextView;
            private TextView amountTextView;
            private TextView dateTextView;

            public ViewHolderReceiptPayment(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                receiverTextView = itemView.findViewById(R.id.receiver);
                amountTextView = itemView.findViewById(R.id.amount);
                dateTextView = itemView.findViewById(R.id.date);
            }

            @Override
            public void onClick(View view) {
                // The position is looked up from the layout manager when the tap happens, so it
                // indexes the adapter's current list even if rows changed since binding.
                int position = mRecyclerView.getLayoutManager().getPosition(view); // item position
                OutboxReceiptPaymentItemViewModel item = list.get(position);
                LineItem payment = item.getReceiptPayment();
                mListener.onPaymentSelected(payment);
            }

            public TextView getReceiverTextView() {
                return receiverTextView;
            }

            public TextView getAmountTextView() {
                return amountTextView;
            }

            public TextView getDateTextView() { return dateTextView; }
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            public HeaderOneLineWithCounter header;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                header = itemView.findViewById(R.id.header);
            }

            public HeaderOneLineWithCounter getHeader() {
                return header;
            }
        }

        public class ViewHolderEmpty extends RecyclerView.ViewHolder {

            public TextView text;

            public ViewHolderEmpty(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.empty);
            }
        }

    }
}
