/*
 * Holds one payment: an amount, a date, a creditor resource of type T and an account-backed debtor
 * resource. T lets the same class carry a creditor subclass such as PaymentResourceCreditorAccount
 * or PaymentResourceCreditorPaymentCard, while the debtor is always an account resource.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

public class Payment<T extends PaymentResource>  implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private Amount amount;
    private LocalDate paymentDate;
    /**
     * Typed by T, so getCreditorResource returns the concrete creditor subclass without a cast.
     */
    private T creditorResource;
    private PaymentResourceAccount debtorResource;
    /**
     * Starts false, and only setDuplicateConfirmed changes it.
     */
    private boolean duplicateConfirmed;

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

    public T getCreditorResource() {
        return creditorResource;
    }

    public void setCreditorResource(T creditorResource) {
        this.creditorResource = creditorResource;
    }

    public PaymentResourceAccount getDebtorResource() {
        return debtorResource;
    }

    public void setDebtorResource(PaymentResourceAccount debtorResource) {
        this.debtorResource = debtorResource;
    }

    public boolean isDuplicateConfirmed() {
        return duplicateConfirmed;
    }

    public void setDuplicateConfirmed(boolean duplicateConfirmed) {
        this.duplicateConfirmed = duplicateConfirmed;
    }
}
