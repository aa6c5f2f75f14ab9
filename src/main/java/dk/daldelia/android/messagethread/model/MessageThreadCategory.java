package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * What a new thread is about; the bank routes it to the right people by it.
 */
public class MessageThreadCategory implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private EntityKey entityKey;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return name;
    }
}
