package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;

/**
 * The host activity of a transfer form: it is told how a transfer, an outbox request or a delete
 * ended, opens the editors and dialogs the form asks for, and may hold edited outbox details.
 */
public interface TransferCallback {

    /**
     * Opens the editor of the transfer at the given page.
     */
    void onEditTransfer(PaymentTransfer transfer, Enum<?> page);

    /**
     * The transfer was put in (or updated in) the outbox.
     *
     * @param messageId the text to show
     */
    void onPaymentOrTransferToOutboxSucceeded(int messageId);

    /**
     * A transfer or a payment from the outbox has ended.
     */
    void onPaymentOrTransferFromOutboxSucceeded();

    void onDeletionFromOutboxSucceeded();

    void onFailed();

    /**
     * The server asks which clearing to use.
     */
    void clearingQuestionCalled(SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType type);

    /**
     * The server asks the user to confirm the transfer.
     */
    void transferConfirmationNeeded(String message);

    /**
     * The server reports a possible duplicate.
     *
     * @param outbox true when it was reported for an outbox request
     */
    void duplicateConfirmationNeeded(String message, boolean outbox);

    /**
     * @return the edited details of the outbox entry with the key, or null
     */
    OutboxPaymentDetailsTransfer getDetails(Object entityKey);

    /**
     * Asks for a name to save the receiver under as a creditor.
     */
    void onSaveCreditor(long creditorId, long creditorPaymentId, String creditorName);

    /**
     * Asks for a new name of the chosen creditor.
     */
    void onEditCreditor(long creditorId, long creditorPaymentId, String creditorName, boolean focusCreditorName);
}
