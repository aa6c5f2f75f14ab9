package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.sharedpayment.model.PaymentTransfer;

/**
 * A transfer waiting in the outbox (outbox/transferdetails), sent back with its entity key to
 * outbox/updatetransfer.
 */
public class OutboxPaymentDetailsTransfer extends PaymentTransfer {

    private static final long serialVersionUID = 1L;

    private Object entityKey;

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }
}
