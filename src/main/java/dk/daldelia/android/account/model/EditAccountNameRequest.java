/*
 * Carries the entity key of an account and the new name to give it. Both fields start null and are
 * filled through the setters before the request is sent.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * Request body giving the account with the entity key a new name.
 */
public class EditAccountNameRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private EntityKey entityKey;
    private String name;

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(EntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
