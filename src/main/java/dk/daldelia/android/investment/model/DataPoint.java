package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Date;

/**
 * One point of a price history: the closing price at a time.
 */
public class DataPoint implements RestApiModel {

    private double close;
    private Date timestamp;

    public double getClose() {
        return close;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
