package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * One payment of a receipt. The status is REJECTED, RECEIVED, WAITING or APPROVED.
 */
public class LineItem implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Object entityKey;
    private String status;
    private String debtorAccountText;
    private Amount amount;
    private String paymentDateText;

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDebtorAccountText() {
        return debtorAccountText;
    }

    public void setDebtorAccountText(String debtorAccountText) {
        this.debtorAccountText = debtorAccountText;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public String getPaymentDateText() {
        return paymentDateText;
    }

    public void setPaymentDateText(String paymentDateText) {
        this.paymentDateText = paymentDateText;
    }
}
