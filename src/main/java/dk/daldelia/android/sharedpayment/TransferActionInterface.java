package dk.daldelia.android.sharedpayment;

/**
 * The actions a host activity's menu asks of a payment or transfer form.
 */
public interface TransferActionInterface {

    /**
     * Validates the form and marks the failing fields.
     *
     * @return true when the form cannot be sent
     */
    boolean hasErrors();

    /**
     * Sends the payment or transfer now.
     */
    void pay();

    /**
     * Puts the payment or transfer in the outbox.
     */
    void startAddToOutbox();
}
