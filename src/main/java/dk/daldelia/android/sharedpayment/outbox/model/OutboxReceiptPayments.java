/*
 * Pairs the line items of one receipt with their sums per state, reusing
 * OutboxReceipt.PaymentsAmounts for the sums. Both fields are null until set, and the setter
 * stores the list it is given.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The payments of one receipt (outbox/receipts/{id}) with the sums per state.
 */
public class OutboxReceiptPayments implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private List<LineItem> lineItems;
    private OutboxReceipt.PaymentsAmounts paymentsAmounts;

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public OutboxReceipt.PaymentsAmounts getPaymentsAmounts() {
        return paymentsAmounts;
    }

    public void setPaymentsAmounts(OutboxReceipt.PaymentsAmounts paymentsAmounts) {
        this.paymentsAmounts = paymentsAmounts;
    }
}
