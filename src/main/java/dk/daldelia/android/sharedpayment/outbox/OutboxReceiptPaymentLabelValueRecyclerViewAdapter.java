package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;

import java.util.List;

/**
 * The label/value rows of a receipt payment's details.
 */
public class OutboxReceiptPaymentLabelValueRecyclerViewAdapter extends LabelValueRecyclerViewAdapter {

    public OutboxReceiptPaymentLabelValueRecyclerViewAdapter(List<LabelValuePair> list) {
        super(list);
    }
}
