/*
 * Request that pairs an interval key with a sub-category key. Both are final, set once in the
 * constructor and only read afterwards.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class SpendingOverviewTransactionRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final EntityKey intervalEntityKey;
    private final EntityKey subCategoryEntityKey;

    /**
     * Neither key is checked, so a null key is accepted and passed on as is.
     */
    public SpendingOverviewTransactionRequest(EntityKey intervalEntityKey, EntityKey subCategoryEntityKey) {
        this.intervalEntityKey = intervalEntityKey;
        this.subCategoryEntityKey = subCategoryEntityKey;
    }

    public EntityKey getIntervalEntityKey() {
        return intervalEntityKey;
    }

    public EntityKey getSubCategoryEntityKey() {
        return subCategoryEntityKey;
    }
}
