/*
 * Serializable holder that wraps one OutboxReceipt so it can be passed or kept as a list item; the
 * receipt can be swapped later through the setter.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import java.io.Serializable;

public class OutboxReceiptItemViewModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private OutboxReceipt mReceipt;

    public OutboxReceiptItemViewModel(OutboxReceipt receipt) {
        mReceipt = receipt;
    }

    public OutboxReceipt getReceipt() {
        return mReceipt;
    }

    public void setReceipt(OutboxReceipt receipt) {
        mReceipt = receipt;
    }
}
