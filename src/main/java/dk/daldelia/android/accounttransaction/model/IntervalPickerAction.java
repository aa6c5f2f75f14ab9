/*
 * Holds a label and an entity key, exchanged with the REST API as one model object with no logic.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class IntervalPickerAction implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private EntityKey entityKey;
    private String label;

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(EntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
