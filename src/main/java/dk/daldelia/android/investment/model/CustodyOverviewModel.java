/*
 * Holds the agreement-level answer of the custody overview: each custody's details plus the
 * combined figures. It has no logic, and a field the response lacks stays null.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * All custodies of the agreement with their totals.
 */
public class CustodyOverviewModel implements RestApiModel {

    private CustodyDetailsModel[] deposits;
    private Amount totalValue;
    private Amount availableBalance;
    /**
     * The same Change type as each custody's intradayChange, here given for all custodies
     * together.
     */
    private Change intradayChange;

    public CustodyDetailsModel[] getDeposits() {
        return deposits;
    }

    public Amount getTotalValue() {
        return totalValue;
    }

    public Amount getAvailableBalance() {
        return availableBalance;
    }

    public Change getIntradayChange() {
        return intradayChange;
    }
}
