package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when an e-payment was deleted, paid or put in the outbox.
 */
public interface OnEPaymentChanged {

    void onEPaymentDeleted();

    void onEPaymentPayed();

    void onEPaymentOutboxed();
}
