/*
 * Supplies the fields of a JSON request that creates a new message thread, reading the subject and
 * message from a wrapped MessageThread and passing the category key through unchanged.
 */
package dk.daldelia.android.messagethread.model;

import android.util.Log;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

/**
 * Used only for serialization of create request for a new message thread.
 */
public class MessageThreadCreateRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;
    private static final String TAG = MessageThreadCreateRequest.class.getSimpleName();
    private MessageThread messageThread;
    private Map<String, Object> categoryKey;

    public MessageThreadCreateRequest(MessageThread messageThread,
                                      Map<String, Object> categoryKey) {
        this.messageThread = messageThread;
        this.categoryKey = categoryKey;
    }

    public Map<String, Object> getCategoryKey() {
        return categoryKey;
    }

    public String getSubject() {
        return messageThread.getSubject();
    }

    /**
     * Only the first message is sent: a null message list or an empty messages array yields an
     * empty string, and with more than one message the extra ones are logged and dropped.
     */
    public String getMessage() {
        if (messageThread.getMessageList() == null ||
                messageThread.getMessageList().getMessages().length < 1) {
            Log.i(TAG, "New thread has no message");
            return "";
        }

        if (messageThread.getMessageList().getMessages().length > 1) {
            Log.i(TAG, "New thread has more than one message. Only first one will be saved");
        }

        return messageThread.getMessageList().getMessages()[0].getMessage();
    }
}
