/*
 * Holds one server response with an account's transactions and reservations, filled through
 * setters and read through getters. The Jackson annotation skips unknown JSON fields instead of
 * failing.
 */
package dk.daldelia.android.accounttransaction.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * Transactions and reservations on an account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountMovements implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private TransactionImpl[] transactions;

    /**
     * Stored separately from transactions; nothing here ties it to the array's length.
     */
    private int totalTransactions;

    /**
     * Reservation total given as a single Amount; it is not summed from the array here.
     */
    private Amount totalReservationsAmount;

    private Reservation reservations[];

    public TransactionImpl[] getTransactions() {
        return transactions;
    }

    public void setTransactions(TransactionImpl[] transactions) {
        this.transactions = transactions;
    }

    public void setTotalTransactions(int totalTransactions) {
        this.totalTransactions = totalTransactions;
    }

    public int getTotalTransactions() {
        return totalTransactions;
    }

    public Amount getTotalReservationsAmount() {
        return totalReservationsAmount;
    }

    public void setTotalReservationsAmount(Amount totalReservationsAmount) {
        this.totalReservationsAmount = totalReservationsAmount;
    }

    public Reservation[] getReservations() {
        return reservations;
    }

    public void setReservations(Reservation[] reservations) {
        this.reservations = reservations;
    }

}
