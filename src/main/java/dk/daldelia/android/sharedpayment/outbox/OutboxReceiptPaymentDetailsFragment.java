/*
 * Loads and shows the label/value rows of one outbox receipt payment. newInstance stores the
 * receipt id and the LineItem in the fragment arguments. On a first creation, onActivityCreated
 * calls OutboxService.getReceiptPaymentDetails with that id and the line item's entity key. The
 * success callback keeps the result and pushes its label/value pairs into the recycler view's
 * adapter. The result is also saved in the instance state, so a recreated fragment redraws from it
 * without calling the service again.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPaymentDetails;

import java.util.ArrayList;

/**
 * Fragment of A outbox receipts payment Details
 * 
 *
 */
public class OutboxReceiptPaymentDetailsFragment extends AbstractTaskFragment

{

    private static final String DATA_OUTBOX_RECEIPT_ID;
    private static final String DATA_OUTBOX_RECEIPT_PAYMENT;
    private static final String DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS;

    static {
        DATA_OUTBOX_RECEIPT_ID = OutboxReceiptPaymentDetailsFragment.class.getName() + "DATA_OUTBOX_RECEIPT_ID";
        DATA_OUTBOX_RECEIPT_PAYMENT = OutboxReceiptPaymentDetailsFragment.class.getName() + "DATA_OUTBOX_RECEIPT_PAYMENT";
        DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS = OutboxReceiptPaymentDetailsFragment.class.getName() + "DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS";
    }

    /**
     * The last non-null result from the service. It is null until one arrives, and it is what
     * onSaveInstanceState writes out.
     */
    private OutboxReceiptPaymentDetails mReceiptPaymentDetails;
    private RecyclerView mRecyclerView;

    public static OutboxReceiptPaymentDetailsFragment newInstance(
            String outboxReceiptId,
            LineItem lineItem) {
        final OutboxReceiptPaymentDetailsFragment paymentDetailsFragment = new OutboxReceiptPaymentDetailsFragment();
        final Bundle args = new Bundle();

        // The id is stored with putSerializable but read back with getString; this works because
        // the stored value is a String.
        args.putSerializable(DATA_OUTBOX_RECEIPT_ID, outboxReceiptId);
        args.putSerializable(DATA_OUTBOX_RECEIPT_PAYMENT, lineItem);

        paymentDetailsFragment.setArguments(args);

        return paymentDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Declares that this fragment contributes to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.outbox_receipt_payment_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.detailsRecyclerView);
        // Tells RecyclerView that changes to the adapter's contents do not change its own size, so
        // it can skip a relayout.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // An empty adapter is set before any data exists, because refreshView casts getAdapter()
        // and updates its list without checking for null.
        mRecyclerView.setAdapter(
                new OutboxReceiptPaymentLabelValueRecyclerViewAdapter(
                        new ArrayList<>()));

        // On recreation no call is made. If no load had succeeded before the state was saved, the
        // restored value is null and refreshView shows the empty view.
        if (savedInstanceState == null) {

            loadReceiptsAndRefreshView();
        }
        else {

            // Bundle.get returns Object, so the value must be cast back to the type saved under
            // this key.
            mReceiptPaymentDetails = (OutboxReceiptPaymentDetails)
                    savedInstanceState.get(DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS);

            refreshView(mReceiptPaymentDetails);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_OUTBOX_RECEIPT_PAYMENT_DETAILS, mReceiptPaymentDetails);
    }

    /**
     * Swaps between the list and the empty view. For example, 0 pairs or a null list shows only
     * the empty view, while 3 pairs show the list and let the adapter redraw all three rows.
     */
    private void refreshView(OutboxReceiptPaymentDetails details) {

        if (details == null || details.getLabelValuePairs() == null || details.getLabelValuePairs().size() <= 0) {

            mRecyclerView.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
        else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);

            OutboxReceiptPaymentLabelValueRecyclerViewAdapter adapter =
                    (OutboxReceiptPaymentLabelValueRecyclerViewAdapter)
                            mRecyclerView.getAdapter();

            // The adapter now refers to the details' own list instead of a copy, so
            // notifyDataSetChanged is needed before the new rows are drawn.
            adapter.mList = details.getLabelValuePairs();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tries to load the payment details if service is not in {@link #isRunning()} state.
     * <p/>
     * Preconditions: none
     * <p/>
     * Effects : if {@link #isRunning()} has no effect.
     * Otherwise, shows the progress indicator
     * and loads the payment details passing a {@link AbstractResponseListener} for controlling
     * the actual service call.
     */
    protected void loadReceiptsAndRefreshView() {

        // Check if running
        if (isRunning()) {
            // A call already in flight blocks a second one; running() below sets the flag and
            // stopped() in done clears it.
            return;
        }

        // Unlike the receipt list, there is no swipe-to-refresh here, so the indicator is shown
        // for every load.
        showProgressIndicator();

        // Set running
        running();

        // Arguments after the listener are the receipt id and the entity key of the payment held
        // in the arguments.
        OutboxService.getReceiptPaymentDetails(
                new AbstractResponseListener<OutboxReceiptPaymentDetails>(this) {

                    @Override
                    public void success(OutboxReceiptPaymentDetails result) {

                        // A null result changes neither the stored details nor the view, so
                        // whatever was shown before stays on screen.
                        if (result != null) {
                            mReceiptPaymentDetails = result;
                            refreshView(mReceiptPaymentDetails);
                        }
                    }

                    // Clears the running flag and hides the indicator; it does not redraw the
                    // view, since success has already done that.
                    @Override
                    public void done() {

                        // Running stopped
                        stopped();

                        // Hide indicator
                        hideProgressIndicator();
                    }
                },
                getReceiptId(),
                getReceiptPayment().getEntityKey());
    }


    /**
     * Reads the id that newInstance put into the arguments.
     */
    private String getReceiptId() {
        return getArguments().getString(DATA_OUTBOX_RECEIPT_ID);
    }

    /**
     * Gets (associated) OutboxReceiptPayment from fragment arguments.
     *
     * @return the OutboxReceiptPayment as LineItem
     */
    private LineItem getReceiptPayment() {
        // Used only to get the entity key for the service call.
        return (LineItem) getArguments().getSerializable(DATA_OUTBOX_RECEIPT_PAYMENT);
    }
}
