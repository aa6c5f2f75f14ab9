package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.DateTime;

/**
 * A conversation with the bank. The thread list holds the subject, the time of the newest message
 * and whether it has unread messages; the messages themselves come from the message list service
 * and are set with setMessages.
 */
public class MessageThread implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String id;
    private EntityKey entityKey;
    private String subject;
    /**
     * The time of the newest message.
     */
    private DateTime date;
    /**
     * True while the thread has a message from the bank that the customer has not read.
     */
    private boolean unread;
    private MessageList messageList;

    public String getId() {
        return id;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public DateTime getDate() {
        return date;
    }

    public boolean isUnread() {
        return unread;
    }

    public MessageList getMessageList() {
        return messageList;
    }

    public void setMessages(MessageList messageList) {
        this.messageList = messageList;
    }

    /**
     * Appends the message, starting a message list when the thread has none.
     */
    public void addMessage(Message message) {
        if (messageList == null) {
            messageList = new MessageList();
        }
        Message[] messages = new Message[messageList.getMessages().length + 1];
        System.arraycopy(messageList.getMessages(), 0, messages, 0, messages.length - 1);
        messages[messages.length - 1] = message;
        messageList.setMessages(messages);
    }

    /**
     * The text of the first message, or null when the thread has none.
     */
    public String getFirstMessage() {
        if (messageList == null || messageList.getMessages().length < 1) {
            return null;
        }
        return messageList.getMessages()[0].getMessage();
    }
}
