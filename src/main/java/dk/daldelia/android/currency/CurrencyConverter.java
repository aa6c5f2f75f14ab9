/*
 * Converts an amount between two currencies using their rates and units, and formats the source
 * and converted amounts with their currency codes. The constructor derives the combined rate and
 * unit ratio once, and every conversion method reuses them.
 */
package dk.daldelia.android.currency;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.model.Amount;

public class CurrencyConverter {

    private final Currency currencyTo;
    private final Currency currencyFrom;
    private final double unitAdjustment;
    private final double rate;

    public CurrencyConverter(Currency currencyFrom, Currency currencyTo) {
        this.currencyTo = currencyTo;
        this.currencyFrom = currencyFrom;
        unitAdjustment = ((double)(currencyFrom.getCurrencyRate().getUnit())) / currencyTo.getCurrencyRate().getUnit();
        rate = currencyTo.getCurrencyRate().getRate() / currencyFrom.getCurrencyRate().getRate() * 100;
    }

    public long getCalculatedNumber(long numericAmount) {
        return Math.round(convertDouble(numericAmount));
    }

    public double convertDouble(double value) {
        // Example: source rate 100, target rate 750 and equal units give rate 750 and
        // unitAdjustment 1, so 1500 becomes 1500 / 750 * 100 = 200.
        return value / (rate * unitAdjustment) * 100.0;
    }

    public String getFormattedAmount(long numericAmount) {
        return MobilebankConfiguration.getInstance().formatAmount(new Amount(numericAmount), false) + " " + currencyFrom.getCurrencyCode();
    }

    public String getFormattedCalculatedNumber(long numericAmount) {
        return  MobilebankConfiguration.getInstance().formatAmount(new Amount(getCalculatedNumber(numericAmount)), false) + " " + currencyTo.getCurrencyCode();
    }

    public double getRate() {
        return rate;
    }
}
