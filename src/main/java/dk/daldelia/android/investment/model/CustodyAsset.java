package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * One holding of a custody: the security, how many are held and their value in the default
 * currency. A closing price means the quote is yesterday's, so no change of the day is shown.
 */
public class CustodyAsset implements RestApiModel {

    private SecurityModel security;
    private Quantity quantity;
    private Amount valueDefaultCurrency;
    private boolean closingPrice;

    public SecurityModel getSecurity() {
        return security;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public Amount getValueDefaultCurrency() {
        return valueDefaultCurrency;
    }

    public boolean isClosingPrice() {
        return closingPrice;
    }
}
