/*
 * Holds a notification frequency as a FrequencyType plus an optional day-of-month string.
 */
package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Data container for Frequency of notifications
 * 
 */
public class Frequency implements RestApiModel {

    private FrequencyType id;

    /**
     * Kept as text, not a number, and nothing here checks its range or format.
     */
    private String dayOfMonth;

    public Frequency() {
    }

    /**
     * Leaves dayOfMonth null for frequencies that need no day.
     */
    public Frequency(FrequencyType id) {
        this.id = id;
    }

    public Frequency(FrequencyType id, String dayOfMonth) {
        this.id = id;
        this.dayOfMonth = dayOfMonth;
    }

    public FrequencyType getId() {
        return id;
    }

    public void setId(FrequencyType id) {
        this.id = id;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
}
