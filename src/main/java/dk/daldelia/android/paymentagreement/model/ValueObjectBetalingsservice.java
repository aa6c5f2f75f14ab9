package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A Betalingsservice (direct debit) agreement: the account paid from and the creditor's debitor
 * id (PBS number), debitor group and the customer number at the creditor. Without an entity key it
 * is a new agreement.
 */
public class ValueObjectBetalingsservice implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    private String fromAccount;
    private String debitorId;
    private String debitorGroup;
    private String customerId;

    public String getEntityKey() {
        return entityKey;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getDebitorId() {
        return debitorId;
    }

    public void setDebitorId(String debitorId) {
        this.debitorId = debitorId;
    }

    public String getDebitorGroup() {
        return debitorGroup;
    }

    public void setDebitorGroup(String debitorGroup) {
        this.debitorGroup = debitorGroup;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
