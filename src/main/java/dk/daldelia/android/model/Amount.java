package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.model.enumeration.CurrencyType;

public class Amount implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Built when the class is first loaded, so the configured currency is read once at that moment
     * and stays fixed for this constant.
     */
    public final static Amount NULL_VALUE = new Amount(0, 2, null, null, null, null);

    /**
     * The value stored in the subunit of this amount.
     */
    private final long value;

    /**
     * The scale of this amount as number of decimals, e.g. scale of 2 will indicate that this amount has 2 decimals after value's divisor.
     */
    private final int scale;

    /**
     * The currency associated to this amount.
     */
    private final CurrencyType currency;

    /**
     * The localized value.
     */
    private final String localizedValue;

    /**
     * The localized value along with the currency name.
     */
    private final String localizedValueWithCurrency;

    /**
     * The value within this amount, rounded, and with currency's symbol.
     */
    private final String roundedAmountWithCurrencySymbol;


    @JsonCreator
    private Amount(
        @JsonProperty(value = "value") long value,
        @JsonProperty(value = "scale") int scale,
        @JsonProperty(value = "currency") CurrencyType currency,
        @JsonProperty(value = "localizedValue") String localizedValue,
        @JsonProperty(value = "localizedValueWithCurrency") String localizedValueWithCurrency,
        @JsonProperty(value = "roundedAmountWithCurrencySymbol") String roundedAmountWithCurrencySymbol) {

        this.value = value;
        this.scale = scale;
        // A missing or null currency falls back to the configured currency, so every constructor
        // and changeCurrency(null) end up with that currency.
        this.currency = currency == null ? MobilebankConfiguration.getInstance().getCurrency() : currency;
        this.localizedValue = localizedValue;
        this.localizedValueWithCurrency = localizedValueWithCurrency;
        this.roundedAmountWithCurrencySymbol = roundedAmountWithCurrencySymbol;
    }

    /**
     * The null resolves to the (long, CurrencyType) overload, giving scale 2 and the configured
     * currency. For example, new Amount(1250) holds 1250 with 2 decimals, that is 12.50.
     */
    public Amount(long value) {
        this(value, null);
    }

    /**
     * The currency is taken from the configuration.
     */
    public Amount(long value, int scale) {
        this(value, scale, null);
    }

    public Amount(long value, int scale, CurrencyType currency) {
        this(value, scale, currency, null, null, null);
    }

    public Amount(long value, CurrencyType currency) {
        this(value, 2, currency);
    }

    public long getValue() {
        return value;
    }

    public int getScale() {
        return scale;
    }

    public CurrencyType getCurrency() {
        return currency;
    }

    @JsonIgnore
    public String getLocalizedValue() {
        return localizedValue;
    }

    @JsonIgnore
    public String getLocalizedValueWithCurrency() {
        return localizedValueWithCurrency;
    }

    @JsonIgnore
    public String getRoundedAmountWithCurrencySymbol() {
        return roundedAmountWithCurrencySymbol;
    }

    /**
     * Gives the same result as new Amount(value): scale 2 and the configured currency.
     */
    public static Amount createDefaultAmount(long value) {
        return new Amount(value, MobilebankConfiguration.getInstance().getCurrency());
    }

    /**
     * Creates a new Amount object with all the Amount's fields equal except the currency
     *
     * @param newCurrency The new currency.
     * @return A new Amount object.
     */
    public Amount changeCurrency(CurrencyType newCurrency) {
        // The localized strings are copied as they are and are not rebuilt for the new currency. A
        // null newCurrency becomes the configured currency.
        return new Amount(value, scale, newCurrency, localizedValue, localizedValueWithCurrency, roundedAmountWithCurrencySymbol);
    }

    /**
     * Creates a new Amount object with all the Amount's fields equal except the value
     *
     * @param newValue The new value.
     * @return A new Amount object.
     */
    public Amount changeValue(long newValue) {
        // The localized strings are copied as they are and are not rebuilt for the new value.
        return new Amount(newValue, scale, currency, localizedValue, localizedValueWithCurrency, roundedAmountWithCurrencySymbol);
    }

}
