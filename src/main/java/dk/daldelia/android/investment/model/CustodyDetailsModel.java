package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;

/**
 * A custody with its market value, the cash available for trading and the change of the day.
 */
public class CustodyDetailsModel extends CustodyModel {

    private Amount depositValue;
    private Amount availableBalance;
    private Change intradayChange;

    public Amount getDepositValue() {
        return depositValue;
    }

    public Amount getAvailableBalance() {
        return availableBalance;
    }

    public Change getIntradayChange() {
        return intradayChange;
    }
}
