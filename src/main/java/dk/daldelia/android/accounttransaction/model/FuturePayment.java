/*
 * Adds the fields shared by future payments to Payment: an entity key, a calculated amount and
 * four capability flags. It also gives fixed answers for transaction type and clearing, and
 * reports the calculated amount as the balance. Subclasses that implement AccountTransaction get
 * those methods from here.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.model.Amount;

/**
 * Common fields of a future payment.
 *
 * @param <T> The type of {@link PaymentResource} for this resource.
 */
public abstract class FuturePayment<T extends PaymentResource> extends Payment<T> {

    private static final long serialVersionUID = 1L;

    private Object entityKey;
    private Amount calculatedAmount;
    /**
     * The four flags have getters but no setters in this class.
     */
    private boolean stoppable;
    private boolean deletable;
    private boolean resumable;
    private boolean payNowAvailable;

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * Fixed for every future payment, whatever its data.
     */
    public AccountTransaction.TransactionType getTransactionType() {
        return AccountTransaction.TransactionType.FUTURE_PAYMENT;
    }

    /**
     * No separate balance field exists; the calculated amount stands in its place.
     */
    public Amount getBalance() {
        return getCalculatedAmount();
    }

    public Amount getCalculatedAmount() {
        return calculatedAmount;
    }

    public void setCalculatedAmount(final Amount calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    public ClearingType getDayClearing() {
        // Always reported as standard clearing.
        return ClearingType.Standard;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isPayNowAvailable() {
        return payNowAvailable;
    }
}
