package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when payments in the outbox were changed or deleted.
 */
public interface OnOutboxChanged {

    void outboxDeleted();

    void outboxChanged();
}
