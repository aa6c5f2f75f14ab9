/*
 * Holds the start, end, title and summary that CalendarEventHelper.createEvent reads from the
 * first VEVENT of an .ics file. The constructor sets all four once, and they are only read after
 * that.
 */
package dk.daldelia.android.messagethread.model;

import java.util.Calendar;

/**
 * A meeting read from a calendar (.ics) attachment; any part may be null.
 */
public class CalendarEvent {

    /**
     * Each stays null when the event lacks that property; for example, an event without DTEND
     * gives a null end.
     */
    private final Calendar start;
    private final Calendar end;
    private final String title;
    private final String summary;

    public CalendarEvent(Calendar start, Calendar end, String title, String summary) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.summary = summary;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
