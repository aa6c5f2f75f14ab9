package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.TransferActionInterface;

/**
 * The actions on a payment or transfer form that can also show an entry of the outbox: edit it,
 * cancel the edit, pay it from or delete it from the outbox, and answer the duplicate warning.
 */
public interface OutboxActionInterface extends TransferActionInterface {

    /**
     * Makes the form editable.
     */
    void edit();

    /**
     * Drops the edits and shows the entry read-only again.
     */
    void cancel();

    /**
     * Pays the shown outbox entry.
     */
    void payFromOutbox();

    /**
     * Deletes the shown outbox entry.
     */
    void deleteFromOutbox();

    /**
     * The user confirmed a payment the server reported as a possible duplicate; it is sent again.
     */
    void duplicateConfirmed();

    /**
     * The user cancelled the duplicate warning.
     */
    void duplicateConfirmationCancelled();

    /**
     * @return true when the entry pays an electronic invoice
     */
    boolean getInvoice();
}
