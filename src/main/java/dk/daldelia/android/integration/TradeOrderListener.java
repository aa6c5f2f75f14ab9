package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when a trade order was created or deleted.
 */
public interface TradeOrderListener {

    void onOrderCreated();

    void onOrderDeleted();
}
