/*
 * Loads the customer's video meetings through MeetingService into a two-row widget list, and joins
 * a meeting when the user picks an active one. Joining checks that the meetings app is installed,
 * fetches the meeting's address, then opens it either at once or after the host's info dialog. The
 * host activity must implement Callback, which is cast in onAttach, and it shows both dialogs.
 * mMeetingUrl keeps the last fetched address between the fetch and launchWebexMeeting. isRunning
 * checks let only one request run at a time.
 */
package dk.daldelia.android.videomeeting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;
import dk.daldelia.android.videomeeting.service.MeetingService;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.util.ArrayList;
import java.util.List;

/**
 * All the customer's video meetings, in the rows the widget uses. Joining works as in the widget,
 * with the dialogs shown by the host activity.
 */
public class VideoMeetingFragment extends AbstractTaskFragment implements WidgetListRecyclerAdapterTwoRows.Callback {

    /**
     * Implemented by the host activity; its questionOk answers the dialogs with
     * VideoMeetingWidget's request codes.
     */
    public interface Callback {
        void confirmVideoMeetingInstall(int titleId, int messageId, int requestCode);

        void showWebexUserInfoDialog();
    }

    private Callback mCallback;
    private RecyclerView mRecyclerView;
    /**
     * Set only by a fetch that returned a non-empty address, and kept so launchWebexMeeting can
     * open it later, also from outside this class.
     */
    private String mMeetingUrl;

    public static VideoMeetingFragment newInstance() {
        return new VideoMeetingFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time when the activity does not implement
        // Callback, rather than failing later on a null callback.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videomeeting_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = findViewById(R.id.videoMeetingRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        // Called after the layout manager and decoration are set, so success only has to attach an
        // adapter.
        loadMeetings();
    }

    private void loadMeetings() {
        // While a task runs, a second call returns here instead of starting another request.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        MeetingService.getMeetings(new AbstractResponseListener<Meeting[]>(this) {
            @Override
            public void success(Meeting[] meetings) {
                List<VideoMeetingWidget.MeetingListItem> list = new ArrayList<>();
                // One row per meeting, in the server's order; an empty array gives an empty
                // adapter and shows the empty view.
                for (Meeting meeting : meetings) {
                    list.add(VideoMeetingWidget.MeetingListItem.createMeetingListItem(meeting));
                }
                mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<>(list, VideoMeetingFragment.this));
                findViewById(android.R.id.empty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
            }
        });
    }

    /**
     * Only a meeting about to start or going on can be joined. Without the meetings app the user
     * is asked to install it; otherwise the meeting's address is fetched and opened, after the
     * info dialog unless the user has turned it off.
     */
    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T model, int position) {
        Meeting meeting = (Meeting) model.domainModel;
        if (!VideoMeetingWidget.MeetingListItem.isActive(meeting) || isRunning()) {
            return;
        }
        Intent intent = new Intent();
        // An intent limited to the meetings app's package; an empty query result means the app is
        // not installed, so the user is asked to install it instead.
        intent.setPackage("com.cisco.webex.meetings");
        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL).isEmpty()) {
            mCallback.confirmVideoMeetingInstall(R.string.videomeeting_install_title, R.string.videomeeting_install_text, VideoMeetingWidget.REQUEST_CODE_WEBEX);
            return;
        }
        runAndShowProgressIndicator();
        MeetingService.getMeetingUrl(new AbstractResponseListener<MeetingUrl>(this) {
            @Override
            public void success(MeetingUrl meetingUrl) {
                // A null response or an empty address ends here and opens nothing; done still
                // stops the progress indicator.
                if (meetingUrl != null && !TextUtils.isEmpty(meetingUrl.getMeetingUrl())) {
                    mMeetingUrl = meetingUrl.getMeetingUrl();
                    // The preference defaults to false, so the info dialog shows until the user
                    // has turned it off.
                    if (PreferenceUtils.getMobilbankPreferences().getBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), false)) {
                        launchWebexMeeting();
                    } else {
                        mCallback.showWebexUserInfoDialog();
                    }
                }
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
            }
        }, meeting.getId());
    }

    public void launchWebexMeeting() {
        // Does nothing before a fetch has stored an address.
        if (!TextUtils.isEmpty(mMeetingUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMeetingUrl)));
        }
    }
}
