/*
 * Read-only market index: the identity, current value, change of the day, country and delay,
 * exposed through getters with no setters.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A market index with its value, change of the day and country.
 */
public class MarketIndex implements RestApiModel {

    private String id;
    private String name;
    private Amount value;
    private Change intradayChange;
    private CountryCode countryCode;
    /**
     * An int, so a value that is never set reads as 0 rather than null.
     */
    private int delay;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Amount getValue() {
        return value;
    }

    public Change getIntradayChange() {
        return intradayChange;
    }

    public CountryCode getCountryCode() {
        return countryCode;
    }

    public int getDelay() {
        return delay;
    }
}
