package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

/**
 * A mutable amount as the trade screens build and send it: an unscaled value and a scale, e.g.
 * value 12345 with scale 2 is 123.45. The localized texts are only set on amounts from the server.
 */
public class BaseAmount implements RestApiModel {

    private long value;
    private int scale;
    private CurrencyType currency;
    private String localizedValue;
    private String localizedValueWithCurrency;

    /**
     * Copies value, scale, currency and texts of an amount. A null amount gives null.
     */
    public static BaseAmount fromAmount(Amount amount) {
        if (amount == null) {
            return null;
        }
        BaseAmount baseAmount = new BaseAmount();
        baseAmount.value = amount.getValue();
        baseAmount.scale = amount.getScale();
        baseAmount.currency = amount.getCurrency();
        baseAmount.localizedValue = amount.getLocalizedValue();
        baseAmount.localizedValueWithCurrency = amount.getLocalizedValueWithCurrency();
        return baseAmount;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public CurrencyType getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyType currency) {
        this.currency = currency;
    }

    public String getLocalizedValue() {
        return localizedValue;
    }

    public String getLocalizedValueWithCurrency() {
        return localizedValueWithCurrency;
    }
}
