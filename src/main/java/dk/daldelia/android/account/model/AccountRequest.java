/*
 * Wraps a single account id, fixed at construction, as a REST request model with no setter.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

public class AccountRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final String accountId;

    public AccountRequest(final String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
