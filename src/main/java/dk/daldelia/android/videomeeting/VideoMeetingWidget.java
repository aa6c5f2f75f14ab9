/*
 * Shows the user's video meetings as a list of rows and keeps each row's text current with the
 * clock. Meetings load through MeetingService into mMeetings. setupMeetingList builds an adapter
 * for the current layout state. A CountDownTimer then calls updateMeetingList every second to swap
 * in rows whose time-dependent text changed and to update the badge counter. Tapping an active row
 * checks that the Webex Meetings app is installed. If it is not, the user is offered its store
 * page; otherwise the meeting URL is fetched and opened, possibly after an info dialog. Dialog
 * answers come back through questionOk keyed by request code, and mMeetings is saved in instance
 * state so a recreated widget skips the reload.
 */
package dk.daldelia.android.videomeeting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.videomeeting.model.Meeting;
import dk.daldelia.android.videomeeting.model.MeetingUrl;
import dk.daldelia.android.videomeeting.service.MeetingService;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class VideoMeetingWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback,GenericDialog.Callback {
    // Tag used for logging
    private static final String TAG = VideoMeetingWidget.class.getSimpleName();
    private static final String TAG_WEBEX_USER = VideoMeetingWidget.class.getSimpleName()+".WEBEX_USER";
    /** Bundle key for the saved meeting list. */
    private static final String DATA_MEETING_LIST = VideoMeetingWidget.class.getName()+".DATA";

    /**
     * Request code for the "install app" confirmation; questionOk opens the store page when it
     * comes back with this code.
     */
    static final int REQUEST_CODE_WEBEX = 100;

    /**
     * Request code for WebexUserInfoDialogFragment; questionOk launches the stored meeting URL
     * when it comes back with this code.
     */
    static final int REQUEST_CODE_WEBEX_USER_INFO = 101;

    /**
     * Maximum rows shown in the widget layout; a list longer than this makes the full screen menu
     * item visible.
     */
    private static final int VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE = 3;

    /**
     * A meeting counts as active from this many minutes before its start until its end, see
     * isActive.
     */
    private static final int MINUTES_TO_START = 15;

    /** 1 second in milliseconds */
    private static final int TIMER_TICK = 1000;
    /** 1 hour in miliseconds */
    private static final int TIMER_DURATION = 60*60*1000;

    /** Store link to the Webex Meetings app */
    static final String WEBEX_MARKET_URI_STRING = "market://details?id=com.cisco.webex.meetings";

    private RecyclerView mRecyclerView;

    private View mEmptyView;

    /**
     * Hidden when the widget is created and shown again only by setupMeetingList when there are
     * more meetings than fit the widget layout.
     */
    private MenuItem mMenuItemFullscreen;

    /**
     * Set by startMeeting's response so launchWebexMeeting can still use it later, when the info
     * dialog is confirmed through questionOk.
     */
    private String mMeetingUrl;

    /**
     * Created once by startTimer; the null check there keeps a second timer from being started
     * when the list is set up again.
     */
    private CountDownTimer mCountDownTimer;

    /** The current active meetings on the list*/
    private int mActiveMeetings;

    /**
     * Null means "not loaded", which triggers a network load; an empty array means "loaded, none".
     * onRefresh resets it to null before reloading.
     */
    private Meeting[] mMeetings;

    /**
     * Rebuilt on every setupMeetingList; updateMeetingList relies on row i matching mMeetings[i],
     * which holds because rows are added in array order from index 0.
     */
    private WidgetListRecyclerAdapterTwoRows<MeetingListItem> mMeetingListItemWidgetListRecyclerAdapterTwoRows;

    public VideoMeetingWidget(String contentType, boolean visible, Map<String, Object> parameters) {
        super(contentType, visible, parameters);
    }

    @Override
    protected View onCreateView(ViewGroup parent,Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        return layoutInflater.inflate(R.layout.videomeeting_widget, parent,false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        Toolbar toolbar = getWidgetToolbar();

        Menu menu = toolbar.getMenu();
        mMenuItemFullscreen = menu.findItem(R.id.action_full_screen);
        mMenuItemFullscreen.setVisible(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.videoMeetingRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        mEmptyView = findViewById(android.R.id.empty);

        // Restores the array saved by onSaveWidgetInstanceState so a recreated widget can show the
        // list without a network call.
        if(savedInstanceState != null){
            mMeetings = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_MEETING_LIST), Meeting.class);
        }

        // A restored array is shown as is, even if empty; the timer is started only when there is
        // at least one meeting to count down.
        if (mMeetings != null) {
            setupMeetingList();
            if (mMeetings.length > 0) {
                startTimer();
            }
        } else {
            loadMeetings();
        }


        // The overview is loaded in every case; onOverViewLoaded may set the badge before or after
        // the meeting list does.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle bundle) {
        super.onSaveWidgetInstanceState(bundle);
        // mMeetings may still be null here if no load finished; the restore then yields null and
        // onWidgetCreated reloads.
        bundle.putSerializable(DATA_MEETING_LIST, mMeetings);
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops ticks from calling updateMeetingList on a widget that is being
        // torn down.
        stopTimer();
        super.onDestroy();
    }

    private void loadMeetings() {
        // running() and the listener's done() bracket the request; while it is pending, further
        // calls return at once instead of sending a second request.
        if (isRunning()) {
            return;
        }

        running();
        // The click listener handed to the response listener calls loadMeetings again, so it can
        // serve as a retry action.
        MeetingService.getMeetings(new WidgetResponseListener<Meeting[]>(this,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMeetings();
            }
        }) {
            @Override
            public void success(Meeting[] result) {
                onMeetingListLoaded(result);
            }

            @Override
            public void done() {
                super.done();
                // Both the listener's own completion handling and the widget's done() run, the
                // latter ending the running state set above.
                VideoMeetingWidget.this.done();
            }
        });
    }

    /**
     * result may be null or empty; setupMeetingList then shows the empty view and sets the badge
     * to zero, and no timer is started.
     */
    private void onMeetingListLoaded(Meeting[] result) {
        mMeetings = result;
        setupMeetingList();
        if (mMeetings != null && mMeetings.length> 0) {
            startTimer();
        }
    }

    /**
     * The widget layout shows at most three meetings, the full screen layout all of them.
     * The badge is updated only when the active count differs from the last known value, which may
     * have come from the overview.
     */
    private void setupMeetingList() {
        if(mMeetings != null && mMeetings.length >= 1) {
            // For example, four meetings show the full screen item and three hide it.
            if (mMeetings.length > VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE) {
                mMenuItemFullscreen.setVisible(true);
            } else {
                mMenuItemFullscreen.setVisible(false);
            }
            // Hide Empty View
            mEmptyView.setVisibility(View.GONE);
            List<MeetingListItem> list = new ArrayList<>();
            int activeCount = 0;
            switch (getLayoutState()){
                case LAYOUT_STATE_WIDGET:
                    // Widget layout: only the first meetings are shown
                    int count = 0;
                    // With five meetings, only the first three become rows, and activeCount counts
                    // only those three.
                    for(Meeting meeting:mMeetings){
                        if(count >= VIDEO_MEETING_WIDGET_SIZE_WIDGET_STATE){
                            break;
                        }
                        MeetingListItem item = MeetingListItem.createMeetingListItem(meeting);
                        if(MeetingListItem.isActive(item.domainModel)){
                            activeCount++;
                        }
                        list.add(item);
                        count++;
                    }
                    break;
                case LAYOUT_STATE_FULL_SCREEN:
                    for(Meeting meeting:mMeetings){
                        MeetingListItem item = MeetingListItem.createMeetingListItem(meeting);
                        if(MeetingListItem.isActive(item.domainModel)){
                            activeCount++;
                        }
                        list.add(item);
                    }
                    break;
            }

            mMeetingListItemWidgetListRecyclerAdapterTwoRows = new WidgetListRecyclerAdapterTwoRows<>(list,this);
            mRecyclerView.setAdapter(mMeetingListItemWidgetListRecyclerAdapterTwoRows);
            if(activeCount != mActiveMeetings){
                mActiveMeetings = activeCount;
                onCounterBatchChanged(mActiveMeetings);
            }
        } else {
            // Show Empty view
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(null);
            // The assignment resets the field and notifies with zero every time, even if the count
            // was already zero.
            onCounterBatchChanged(mActiveMeetings = 0);
        }
    }

    /**
     * Updates the shown meeting items as their active state and countdown change
     */
    private void updateMeetingList(){
        if(mMeetings != null && mMeetings.length > 0) {
            // Loops over the adapter's rows, not the whole array, so in the widget layout only the
            // first three meetings are checked and counted.
            int itemCount = mMeetingListItemWidgetListRecyclerAdapterTwoRows.getItemCount();
            int activeCount = 0;
            for (int i = 0; i < itemCount; i++) {
                // A fresh item is built from the current time each tick, so its countdown and
                // state texts reflect this second.
                MeetingListItem item = MeetingListItem.createMeetingListItem(mMeetings[i]);
                // Only rows whose right-hand texts differ are replaced and notified, so unchanged
                // rows are not redrawn every second.
                if (!mMeetingListItemWidgetListRecyclerAdapterTwoRows.getItem(i).equals(item)) {
                    mMeetingListItemWidgetListRecyclerAdapterTwoRows.setItem(i, item);
                    mMeetingListItemWidgetListRecyclerAdapterTwoRows.notifyItemChanged(i);
                }
                if(MeetingListItem.isActive(item.domainModel)) {
                    activeCount++;
                }
            }
            if(activeCount != mActiveMeetings){
                onCounterBatchChanged(mActiveMeetings=activeCount);
            }
        }
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T domainModel,int position) {
        // Only meetings that are currently active respond to a tap; tapping any other row does
        // nothing.
        Meeting meeting = (Meeting) domainModel.domainModel;
        if(MeetingListItem.isActive(meeting)){
            // We need to check that the device have Webex installed
            MeetingListItem meetingListItem = (MeetingListItem)domainModel;
            startMeeting(meetingListItem);
        }
    }

    private void startMeeting(final MeetingListItem meetingListItem) {
        // When the app is missing, the user is asked to install it; a positive answer returns
        // through questionOk with REQUEST_CODE_WEBEX.
        if(!isWebexMeetingsSupported(getContext())){
            // Display Hint to user why he can't join this meeting
            showConfirmationDialog(R.string.videomeeting_install_title,R.string.videomeeting_install_text,REQUEST_CODE_WEBEX);
        }
        else{
            // The busy check comes after the install check, so the install dialog can appear even
            // while a request is pending.
            if (isRunning()) {
                return;
            }

            running();

            MeetingService.getMeetingUrl(new AbstractResponseListener<MeetingUrl>(VideoMeetingWidget.this) {
                @Override
                public void success(MeetingUrl meetingUrl) {
                    // A null response or empty URL is ignored, and the user sees nothing further.
                    if(meetingUrl != null && !TextUtils.isEmpty(meetingUrl.getMeetingUrl())){
                        Log.d(TAG, "Got this url: " + meetingUrl.getMeetingUrl());
                        mMeetingUrl = meetingUrl.getMeetingUrl();
                        // Check if the user wants to see a message

                        boolean hideWebexUserInfo = PreferenceUtils.getMobilbankPreferences().getBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(),false);
                        // The flag is written by the checkbox in WebexUserInfoDialogFragment and
                        // defaults to false, so the dialog is shown until the user opts out. Its
                        // OK leads to questionOk and then launchWebexMeeting.
                        if(!hideWebexUserInfo){
                            // Show dialog
                            showCustomDialog(WebexUserInfoDialogFragment.newInstance(REQUEST_CODE_WEBEX_USER_INFO),REQUEST_CODE_WEBEX_USER_INFO);
                        } else {
                            launchWebexMeeting();
                        }
                    }
                }

                @Override
                public void done() {
                    super.done();
                    VideoMeetingWidget.this.done();
                }
            }, meetingListItem.domainModel.getId());
        }

    }

    /**
     * Opens the stored URL with ACTION_VIEW, leaving it to Android to pick the app that handles
     * it; an empty URL does nothing.
     */
    private void launchWebexMeeting() {
        if(!TextUtils.isEmpty(mMeetingUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMeetingUrl)));
        }
    }

    /**
     * Returns true when the package manager lists at least one activity for an intent limited to
     * the meetings app's package.
     */
    private boolean isWebexMeetingsSupported(Context context){
        Intent intent = new Intent();
        intent.setPackage("com.cisco.webex.meetings");
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL).size() > 0;
    }

    @Override
    public void alertOk(int requestCode) {
        // Simple alert
    }
    /**
     * Response from a GenericDialog.
     * @param requestCode The requestCode supplied when creating the GenericDialog.
     */
    @Override
    public void questionOk(int requestCode) {
        // A missing store app raises ActivityNotFoundException, which is caught so the tap simply
        // has no effect.
        if(requestCode == REQUEST_CODE_WEBEX){
            // open marked and goto specific app - WebEx
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(WEBEX_MARKET_URI_STRING));
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                // No installed app can open the store page; there is nothing to launch.
            }
        } else if(requestCode == REQUEST_CODE_WEBEX_USER_INFO){
            // Reached after the user confirms the info dialog; mMeetingUrl was stored before that
            // dialog was shown.
            launchWebexMeeting();
        }
    }

    @Override
    public void questionCancelled(int requestCode) {
        // Question was cancelled
    }

    @Override
    public void questionNeutral(int requestCode) {
    }

    private void startTimer(){
        Log.d(TAG,"Starting timer");
        if(mCountDownTimer == null) {
            // Ticks every second for up to one hour; onFinish does nothing, and the field stays
            // set after the timer finishes.
            mCountDownTimer = new CountDownTimer(TIMER_DURATION, TIMER_TICK) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateMeetingList();
                }

                @Override
                public void onFinish() {
                }
            };
            mCountDownTimer.start();
        }
    }

    private void stopTimer(){
        Log.d(TAG,"Stopping timer");
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Switching layouts rebuilds the list so the row count matches the new state: three rows or
     * all of them.
     */
    @Override
    protected void onFullScreenLayout() {
        setupMeetingList();
    }

    @Override
    protected void onWidgetLayout() {
        setupMeetingList();
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.videomeeting_widget_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configuration) {
        // The service is offered only when the configuration enables netmeeting.
        return configuration.isNetmeeting();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {
        return configuration.isNetmeeting();
    }

    /**
     * Seeding mActiveMeetings from the overview means setupMeetingList notifies the badge only if
     * its own count differs from this value.
     */
    @Override
    protected void onOverViewLoaded(Overview overview) {
        // Update widget counter
        mActiveMeetings = overview.getActiveMeetingCount();
        onCounterBatchChanged(overview.getActiveMeetingCount());
    }

    @Override
    public void onRefresh() {
        // A pending load is left to finish. Otherwise the list is marked unloaded and fetched
        // again, while the old adapter stays shown until the response arrives.
        if (isRunning()) {
            return;
        }
        mMeetings = null;
        loadMeetings();
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.videomeeting_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    /**
     * The full screen item toggles the layout state and swaps its title between "show widget" and
     * "show all", but leaves consumed false; only the getting-started item returns true.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean consumed = false;
            if (menuItem.getItemId() == R.id.action_full_screen) {
                if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                    fullScreen();
                    menuItem.setTitle(R.string.app_showWidget_action);
                } else {
                    widgetScreen();
                    menuItem.setTitle(R.string.app_showAll_action);
                }
            } else if (menuItem.getItemId() == R.id.videomeeting_widget_action_getting_started) {
                startActivity(GettingStartedPagesActivity.getLauncherIntent(getContext()));
                consumed = true;
            }
            return consumed;
        }
    };

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // A single action whose count is the overview's active meeting count and which opens
        // VideoMeetingActivity.
        actions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.getActiveMeetingCount();
            }

            @Override
            public Intent getAction() {
                return VideoMeetingActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });
        return actions;
    }

    /**
     * Row model whose right-hand texts depend on the current time, so rows are rebuilt each tick
     * rather than edited.
     */
    static class MeetingListItem extends ListItemModel<Meeting> implements Serializable{

        /**
         * Application instance used to look up the row's string resources.
         */
        private static MobilebankApplication context = MobilebankApplication.getMobilbankApplication();

        /**
         * Prints minutes and seconds with at least two digits each, separated by a colon, so a
         * period of 4 min 7 s becomes "04:07".
         */
        private static PeriodFormatter formatter = new PeriodFormatterBuilder()
                .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix(":").appendSeconds().toFormatter();

        public MeetingListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, Meeting domainModel) {
            super(startTop, endTop, startBottom, endBottom, domainModel);
        }

        public static MeetingListItem createMeetingListItem(Meeting meeting){
            // Active meetings get a bold subject so they stand out from upcoming ones.
            StyledText startTop = isActive(meeting) ? new StyledText(meeting.getSubject()).makeBold() : new StyledText(meeting.getSubject());
            CharSequence endTop = getTopEndText(meeting);
            String host = context.getString(R.string.videomeeting_host_prefix) + ": " + meeting.getHost();
            StyledText startBottom = new StyledText(host);
            CharSequence endBottom = getBottomEndText(meeting);
            return new MeetingListItem(startTop,endTop,startBottom,endBottom,meeting);
        }

        /**
         * Active meetings show a "join now" text in the primary color; all others show the start
         * time's display value.
         */
        public static CharSequence getTopEndText(Meeting meeting){
            CharSequence charSequence = null;
            if(isActive(meeting)){
                charSequence = new StyledText(context.getString(R.string.videomeeting_join_now)).makeBold().setColor(R.attr.colorPrimary);
            } else {
                charSequence = new StyledText(meeting.getTime().getStart().getDisplayValue());
            }
            return charSequence;
        }

        /**
         * TIMER: When the timer is at X minutes starttime "active" mode is enteres, and the end of the meeting "active" mode is left.
         */
        public static CharSequence getBottomEndText(Meeting meeting){
            CharSequence charSequence = null;
            DateTime now = new DateTime();
            if(isActive(meeting)){
                // Active but not yet started means within MINUTES_TO_START of the start, so the
                // countdown stays under fifteen minutes, for example "14:59".
                if(now.isBefore(meeting.getTime().getStart().getTimestamp())){
                    Period period = new Period(now,meeting.getTime().getStart().getTimestamp());
                    charSequence = new StyledText(context.getString(R.string.videomeeting_starts_in) + ": " + period.toString(formatter)).setColor(R.attr.colorPrimary);
                } else if(now.isAfter(meeting.getTime().getStart().getTimestamp()) && now.isBefore(meeting.getTime().getEnd().getTimestamp())) {
                    charSequence = new StyledText(context.getString(R.string.videomeeting_meeting_started)).setColor(R.attr.colorPrimary);
                }
            } else if(now.isAfter(meeting.getTime().getEnd().getTimestamp())){
                charSequence = new StyledText(context.getString(R.string.videomeeting_meeting_ended));
            } else {
                // A meeting still ahead shows its span, for example "10:00 - 11:00".
                String startTime = meeting.getTime().getStart().getTimestamp().toString("HH:mm");
                String endTime = meeting.getTime().getEnd().getTimestamp().toString("HH:mm");
                charSequence = new StyledText(startTime + " - " + endTime);
            }
            return charSequence;
        }

        /**
         * For a meeting from 10:00 to 11:00, start.isBefore(now + 15 min) holds once now is after
         * 9:45, and the second test holds until 11:00; each test reads the clock separately.
         */
        static boolean isActive(Meeting meeting) {
            return meeting.getTime().getStart().getTimestamp().isBefore(new DateTime().plusMinutes(MINUTES_TO_START)) &&
                    new DateTime().isBefore(meeting.getTime().getEnd().getTimestamp());
        }

        /**
         * Compares only the right-hand texts, which are the parts that change with time;
         * updateMeetingList uses this to decide whether a row needs redrawing.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            return endTop.toString().equals(((MeetingListItem) o).endTop.toString())
                    && endBottom.toString().equals(((MeetingListItem) o).endBottom.toString());

        }
    }
}
