/*
 * Holds the id and label of one sub-category that a movement can be moved to. The id is 0 and the
 * label is null until they are set.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A sub-category a movement can be moved to.
 */
public class ReCategorizationSubCategory implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private int id;
    private String label;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
