package dk.daldelia.android.videomeeting.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.DateTime;

/**
 * A video meeting the customer has booked with the bank.
 */
public class Meeting implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String id;
    private String subject;
    /**
     * The bank's adviser who holds the meeting.
     */
    private String host;
    private MeetingTime time;

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getHost() {
        return host;
    }

    public MeetingTime getTime() {
        return time;
    }

    /**
     * When the meeting starts and ends.
     */
    public static class MeetingTime implements RestApiModel {

        private static final long serialVersionUID = 1L;

        private MeetingTimestamp start;
        private MeetingTimestamp end;

        public MeetingTimestamp getStart() {
            return start;
        }

        public MeetingTimestamp getEnd() {
            return end;
        }
    }

    /**
     * A point in time, and the bank's text for it.
     */
    public static class MeetingTimestamp implements RestApiModel {

        private static final long serialVersionUID = 1L;

        @JsonDeserialize(using = JSONDateTimeAdapter.class)
        private DateTime timestamp;
        private String displayValue;

        public DateTime getTimestamp() {
            return timestamp;
        }

        public String getDisplayValue() {
            return displayValue;
        }
    }
}
