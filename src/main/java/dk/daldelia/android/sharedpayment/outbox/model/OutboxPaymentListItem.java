package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * One payment waiting in the outbox (outbox/list). The entity key identifies it in the outbox
 * calls; it is null for payments that cannot be paid or deleted from the list.
 */
public class OutboxPaymentListItem implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Object entityKey;
    private String label;
    private String subLabel;
    private Amount amount;
    private LocalDate paymentDate;
    private PaymentResource creditorResource;

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSubLabel() {
        return subLabel;
    }

    public void setSubLabel(String subLabel) {
        this.subLabel = subLabel;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public LocalDate getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(LocalDate paymentDate) {
        this.paymentDate = paymentDate;
    }

    /**
     * The receiver; its type tells a transfer (ACCOUNT) from a payment (PAYMENT_CARD).
     */
    public PaymentResource getCreditorResource() {
        return creditorResource;
    }

    public void setCreditorResource(PaymentResource creditorResource) {
        this.creditorResource = creditorResource;
    }
}
