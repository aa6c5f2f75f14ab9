package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when message threads change.
 */
public interface MessageThreadListener {

    void onNewMessageThreadCreated();

    void onMessagesRead();

    void onMessageAdded();
}
