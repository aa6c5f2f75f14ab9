package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Date;

/**
 * A point in time with the text the server shows for it. A timestamp made in the app (an order's
 * expiry) has no display text.
 */
public class Timestamp implements RestApiModel {

    private Date timestamp;
    private String displayValue;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
