/*
 * Pairs a custody with the quantity of one security it holds, as two plain mutable fields that the
 * setters replace and the getters return unchanged.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * How many of one security a custody holds.
 */
public class CustodySecurity implements RestApiModel {

    private CustodyModel deposit;
    private Quantity quantity;

    public CustodyModel getDeposit() {
        return deposit;
    }

    public void setDeposit(CustodyModel deposit) {
        this.deposit = deposit;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }
}
