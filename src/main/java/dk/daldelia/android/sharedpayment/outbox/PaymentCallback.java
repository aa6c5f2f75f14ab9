package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

/**
 * The host activity of a giro payment form: it opens the editors the form asks for, may hold
 * edited outbox details, and is told how a payment, an outbox request or a delete ended.
 */
public interface PaymentCallback {

    /**
     * Opens the editor of the payment at the given page.
     */
    void onEditGiro(PaymentCard paymentCard, Enum<?> page);

    /**
     * Asks for a name to save the receiver under as a creditor.
     */
    void onSaveCreditor(long creditorId, long creditorPaymentId, String creditorName);

    /**
     * Asks for a new name of the chosen creditor.
     */
    void onEditCreditor(long creditorId, long creditorPaymentId, String creditorName, boolean focusCreditorName);

    /**
     * @return the edited details of the outbox entry with the key, or null
     */
    OutboxDetailsPaymentCard getGiroDetails(Object entityKey);

    /**
     * The outbox entry with the key pays an electronic invoice.
     */
    void hasInvoice(Object entityKey);

    void onDeletionFromOutboxSucceeded();

    void onPaymentOrTransferFromOutboxSucceeded();

    /**
     * The payment was put in (or updated in) the outbox.
     *
     * @param messageId the text to show
     */
    void onPaymentOrTransferToOutboxSucceeded(int messageId);

    void onFailed();

    /**
     * The server reports a possible duplicate.
     *
     * @param outbox true when it was reported for an outbox request
     */
    void duplicateConfirmationNeeded(String message, boolean outbox);
}
