package dk.daldelia.android.account.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A saved payment to a creditor. The lists flatten payments out of their creditor groups and copy
 * the group's name and id onto each payment.
 *
 * @param <T> The type of {@link PaymentResource} of the creditor.
 */
public class CreditorPayment<T extends PaymentResource> extends Payment<T> {
    private static final long serialVersionUID = 1L;

    private long creditorId;
    private long creditorPaymentId;
    private String creditorName;
    private String description;

    /**
     * The name shown for the payment: its creditor's name.
     */
    @JsonIgnore
    public String getName() {
        return creditorName;
    }

    public long getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(long creditorId) {
        this.creditorId = creditorId;
    }

    public long getCreditorPaymentId() {
        return creditorPaymentId;
    }

    public void setCreditorPaymentId(long creditorPaymentId) {
        this.creditorPaymentId = creditorPaymentId;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
