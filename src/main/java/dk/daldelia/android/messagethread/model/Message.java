package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.DateTime;

/**
 * One message of a thread. A new message holds only its text; the bank fills in the writer, the
 * time and the attachments.
 */
public class Message implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String message;
    private String username;
    /**
     * True when the customer wrote the message, false when the bank did.
     */
    private boolean customer;
    private DateTime date;
    private FileRef[] attachments;

    public Message() {
    }

    public Message(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public boolean isCustomer() {
        return customer;
    }

    public DateTime getDate() {
        return date;
    }

    public FileRef[] getAttachments() {
        return attachments;
    }
}
