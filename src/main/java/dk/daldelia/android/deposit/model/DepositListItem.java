/*
 * Holds one row of the deposit list: a label, a secondary label, a group flag and an entity key.
 * Jackson builds it, and SEDepositWidget shows it and passes it on to the detail screen.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class DepositListItem implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final String label;

    private final String secondaryLabel;

    /**
     * Stored as a primitive, so a JSON response without "group" yields false instead of null under
     * Jackson's default handling of primitive creator arguments.
     */
    private final boolean group;

    private final EntityKey entityKey;

    @JsonCreator
    public DepositListItem(@JsonProperty("label") String label,
                           @JsonProperty("secondaryLabel") String secondaryLabel,
                           @JsonProperty("group") boolean group,
                           @JsonProperty("entityKey") EntityKey entityKey) {
        this.label = label;
        this.secondaryLabel = secondaryLabel;
        this.group = group;
        this.entityKey = entityKey;
    }

    public String getLabel() {
        return label;
    }

    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public boolean isGroup() {
        return group;
    }
}
