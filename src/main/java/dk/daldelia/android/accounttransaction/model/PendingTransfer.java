/*
 * Summary of pending transfers: a count, a total amount, the date range and the individual
 * payments as list items. Each field is set on its own; nothing here checks that count or total
 * match the payments array.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * The list of pending transfers.
 */
public class PendingTransfer implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private long count;
    private Amount amountTotal;
    /**
     * Joda LocalDate values, dates without a time of day or time zone.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    private FuturePaymentListItem[] payments;

    public long getCount() {
        return count;
    }

    public void setCount(final long count) {
        this.count = count;
    }

    public Amount getAmountTotal() {
        return amountTotal;
    }

    public void setAmountTotal(final Amount amountTotal) {
        this.amountTotal = amountTotal;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(final LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(final LocalDate endDate) {
        this.endDate = endDate;
    }

    public FuturePaymentListItem[] getPayments() {
        return payments;
    }

    public void setPayments(FuturePaymentListItem[] payments) {
        this.payments = payments;
    }
}
