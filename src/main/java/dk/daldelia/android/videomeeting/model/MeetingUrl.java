package dk.daldelia.android.videomeeting.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The address that opens a meeting in the meetings app.
 */
public class MeetingUrl implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String meetingUrl;

    public String getMeetingUrl() {
        return meetingUrl;
    }
}
