package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

/**
 * The host activity of a KID payment form: it opens the editors the form asks for and is told
 * how a payment, an outbox request or a delete ended.
 */
public interface KidCallback {

    /**
     * Opens the editor of the payment at the given page.
     */
    void onEditPayment(OutboxDetailsPaymentCard paymentCard, Enum<?> page);

    /**
     * Asks for a new name of the chosen creditor.
     */
    void onEditCreditor(long creditorId, long creditorPaymentId, String creditorName, boolean focusCreditorName);

    /**
     * Asks for a name to save the receiver under as a creditor.
     */
    void onSaveCreditor(long creditorId, long creditorPaymentId, String creditorName);

    void onPaymentSucceeded();

    /**
     * The payment was put in (or updated in) the outbox.
     *
     * @param messageId the text to show
     */
    void onPaymentOrTransferToOutboxSucceeded(int messageId);

    void onPaymentOrTransferFromOutboxSucceeded();

    void onDeletionFromOutboxSucceeded();

    void onFailed();

    /**
     * The message to the receiver is missing.
     */
    void onMessageToReceiverNotFilled(int memoFieldId, int messageResourceId);

    /**
     * The server reports a possible duplicate.
     *
     * @param outbox true when it was reported for an outbox request
     */
    void duplicateConfirmationNeeded(String message, boolean outbox);
}
