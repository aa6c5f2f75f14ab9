/*
 * Fetches the meeting list and a single meeting's join link from the REST backend off the main
 * thread. Each public method wraps a private blocking GET in an AbstractAsync task, starts it at
 * once and returns the running task, while the result or error goes to the supplied
 * IResponseListener.
 */
package dk.daldelia.android.videomeeting.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;

import org.springframework.http.MediaType;

public class MeetingService {
    public static final String MEETINGS_PATH = "meetings";

    /**
     * The task is already started when returned, so callers must not call execute on it again.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Meeting[]> getMeetings(IResponseListener<Meeting[]> responseListener) {
        AbstractAsync.AsyncTaskWrapper<Void, Meeting[]> worker = new AbstractAsync<Void, Meeting[]>(responseListener) {
            @Override
            protected Meeting[] doInBackgroundImp(Void... params) throws Exception {
                return getMeetings();
            }
        }.execute();

        return worker;
    }

    private static Meeting[] getMeetings() throws Exception {
        StringBuilder path = new StringBuilder(MEETINGS_PATH);

        // The response body is mapped onto a Meeting array; the remaining arguments are the same
        // fixed values used for the URL request below.
        Meeting[] meetings = AbstractService.restApiGet(path.toString(), 1, null, Meeting[].class, MediaType.APPLICATION_FORM_URLENCODED);

        return meetings;
    }

    public static AbstractAsync.AsyncTaskWrapper<String, MeetingUrl> getMeetingUrl(IResponseListener<MeetingUrl> responseListener, String id) {
        AbstractAsync.AsyncTaskWrapper<String, MeetingUrl> worker = new AbstractAsync<String, MeetingUrl>(responseListener) {
            @Override
            protected MeetingUrl doInBackgroundImp(String... params) throws Exception {
                // Uses the captured id, not params: execute() is called with no arguments, so
                // params is empty.
                return getMeeting(id);
            }
        }.execute();

        return worker;
    }

    private static MeetingUrl getMeeting(String id) throws Exception {
        // For id 42 the path is meetings/42/url; a null id becomes the literal text null in the
        // path.
        StringBuilder path = new StringBuilder(MEETINGS_PATH).append( "/" + id + "/url");

        MeetingUrl url = AbstractService.restApiGet(path.toString(), 1, null, MeetingUrl.class, MediaType.APPLICATION_FORM_URLENCODED);

        return url;
    }
}
