package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * Used only for serialization of the request that adds a message to a thread.
 */
public class MessageAddRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final Message message;
    private final EntityKey threadKey;

    public MessageAddRequest(Message message, EntityKey threadKey) {
        this.message = message;
        this.threadKey = threadKey;
    }

    public String getMessage() {
        return message.getMessage();
    }

    public EntityKey getThreadKey() {
        return threadKey;
    }
}
