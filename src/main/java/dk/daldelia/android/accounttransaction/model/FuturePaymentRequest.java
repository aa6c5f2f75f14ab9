package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Request body asking for the future payments of one account.
 */
public class FuturePaymentRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final String accountId;

    public FuturePaymentRequest(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
