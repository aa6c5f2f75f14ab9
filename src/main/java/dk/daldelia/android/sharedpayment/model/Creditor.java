package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.model.RestApiModel;

/**
 * A saved creditor (payee) with the payments saved for it.
 *
 * @param <T> the creditor resource of the payments
 */
public class Creditor<T extends PaymentResource> implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private long creditorId;
    private String name;
    private CreditorPayment<T>[] payments;

    public long getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(long creditorId) {
        this.creditorId = creditorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CreditorPayment<T>[] getPayments() {
        return payments;
    }

    public void setPayments(CreditorPayment<T>[] payments) {
        this.payments = payments;
    }

    /**
     * The name, as the creditor name field's suggestions show it.
     */
    @Override
    public String toString() {
        return name;
    }
}
