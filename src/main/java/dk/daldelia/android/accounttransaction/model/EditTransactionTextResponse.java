package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 *         This class depicts the response to a request for editing the text description for a transaction
 */
public class EditTransactionTextResponse implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are handed together to Callback.onTransactionUpdated by
     * MovementDetailsUpdateFragment.
     */
    TransactionDetailsImpl details;
    TransactionImpl transaction;

    public TransactionDetailsImpl getDetails() {
        return details;
    }

    public void setDetails(TransactionDetailsImpl details) {
        this.details = details;
    }

    public TransactionImpl getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionImpl transaction) {
        this.transaction = transaction;
    }
}
