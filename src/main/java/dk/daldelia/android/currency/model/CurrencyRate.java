/*
 * Immutable rate for one currency: a date, the rate as a double and a unit as a long, built by
 * Jackson through the annotated constructor. ListFragment formats only the rate.
 */
package dk.daldelia.android.currency.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * CurrencyRate contains information about one currency rate.
 */
public class CurrencyRate implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final LocalDate date;
    private final double rate;
    private final long unit;

    /**
     * The keys date, rate and unit must match the JSON field names.
     */
    @JsonCreator
    public CurrencyRate(@JsonProperty("date") LocalDate date, @JsonProperty("rate") double rate,
            @JsonProperty("unit") long unit) {

        this.date = date;
        this.rate = rate;
        this.unit = unit;
    }

    public LocalDate getDate() {
        return date;
    }

    public double getRate() {
        return rate;
    }

    public long getUnit() {
        return unit;
    }
}
