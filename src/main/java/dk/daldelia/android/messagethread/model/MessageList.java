package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The messages of a thread, oldest first, and the names of the people taking part.
 */
public class MessageList implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Message[] messages = new Message[0];
    private String[] attendees = new String[0];

    public Message[] getMessages() {
        return messages;
    }

    public void setMessages(Message[] messages) {
        this.messages = messages;
    }

    public String[] getAttendees() {
        return attendees;
    }
}
