/*
 * Immutable value for one currency, built by Jackson through the annotated constructor from the
 * JSON fields currencyCode, currencyRate and localizedCurrencyName. ListFragment keys favourites
 * and flag images by the code, shows the localized name as the row label and formats the rate's
 * value, and saves arrays of it in its instance state.
 */
package dk.daldelia.android.currency.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

/**
 * Represents one currency as returned by {@link dk.daldelia.android.currency.service.CurrencyService } getCurrencies()
 * method.
 */
public class Currency implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final CurrencyType currencyCode;
    private final CurrencyRate currencyRate;
    private final String localizedCurrencyName;

    /**
     * The JSON key "currencyCode" feeds the parameter named currencyType; all three keys must
     * match the server's field names.
     */
    @JsonCreator
    public Currency(@JsonProperty("currencyCode") CurrencyType currencyType,
            @JsonProperty("currencyRate") CurrencyRate currencyRate,
            @JsonProperty("localizedCurrencyName") String localizedCurrencyName) {

        this.currencyCode = currencyType;
        this.currencyRate = currencyRate;
        this.localizedCurrencyName = localizedCurrencyName;
    }

    public CurrencyType getCurrencyCode() {
        return currencyCode;
    }

    public CurrencyRate getCurrencyRate() {
        return currencyRate;
    }

    public String getLocalizedCurrencyName() {
        return localizedCurrencyName;
    }
}
