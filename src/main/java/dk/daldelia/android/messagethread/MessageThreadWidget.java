/*
 * Dashboard widget that fetches the customer's message threads from MessageThreadService, keeps
 * them in mMessageThreads and shows them as two-row list items. The widget layout shows at most
 * three and the full-screen layout all of them. onWidgetCreated either reuses threads from saved
 * state or starts a load. Load results, refreshes and layout switches all end in
 * setupMessageThreadList, which rebuilds the adapter from the array. The widget registers as a
 * MessageThreadListener in onAttached and unregisters in onDestroy; thread events in between each
 * post a fresh load.
 */
package dk.daldelia.android.messagethread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.MessageThreadListener;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.service.MessageThreadService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard widget with the customer's newest message threads (unread ones in bold). A tap opens
 * the threads at that one; the footer starts a new thread or shows all threads.
 */
public class MessageThreadWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback, MessageThreadListener {

    /** Bundle key for the saved thread list. */
    private static final String DATA_MESSAGE_THREADS = MessageThreadWidget.class.getName() + ".DATA_MESSAGE_THREADS";

    /**
     * Maximum number of rows shown in the widget layout. The full-screen menu item appears only
     * when there are more threads than this.
     */
    private static final int MESSAGE_THREAD_WIDGET_SIZE_WIDGET_STATE = 3;

    private RecyclerView mRecyclerView;

    /**
     * Shown instead of the list when the load gives no threads.
     */
    private View mEmptyView;

    /**
     * Hidden until setupMessageThreadList sees more threads than the widget shows; clicking it
     * flips its title between show-all and show-widget.
     */
    private MenuItem mMenuItemFullscreen;

    /** Newest first, as the bank sends them. */
    private MessageThread[] mMessageThreads;

    public MessageThreadWidget(String id, boolean expanded, Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    public void onAttached(WidgetContainer container) {
        super.onAttached(container);
        // Paired with the unregister call in onDestroy; while registered, thread events reach this
        // widget.
        GenericListener.registerListener(this, MessageThreadListener.class);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.messagethread_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        // Hidden until the thread count is known, so it never appears for a list that fits in the
        // widget.
        mMenuItemFullscreen.setVisible(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.messageThreadRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        mEmptyView = findViewById(android.R.id.empty);

        if (savedInstanceState != null) {
            // Reusing the threads saved by onSaveWidgetInstanceState spares a new service call
            // when the widget is recreated.
            mMessageThreads = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_MESSAGE_THREADS), MessageThread.class);
        }

        // Only null triggers a load; an empty saved array is set up as it is and shows the empty
        // view.
        if (mMessageThreads != null) {
            setupMessageThreadList();
        } else {
            loadMessageThreads();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle bundle) {
        super.onSaveWidgetInstanceState(bundle);
        bundle.putSerializable(DATA_MESSAGE_THREADS, mMessageThreads);
    }

    @Override
    public void onDestroy() {
        // The finally block unregisters even when super.onDestroy throws, so the listener registry
        // never keeps a destroyed widget.
        try {
            super.onDestroy();
        } finally {
            GenericListener.unregisterListener(this, MessageThreadListener.class);
        }
    }

    private void loadMessageThreads() {
        // While a load is running, further calls return at once; several events arriving together
        // therefore start only one request.
        if (isRunning()) {
            return;
        }

        running();
        // The click listener passed here runs the whole load again, with the same running guard.
        MessageThreadService.getMessageThreads(new WidgetResponseListener<MessageThread[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMessageThreads();
            }
        }) {
            @Override
            public void success(MessageThread[] result) {
                mMessageThreads = result;
                setupMessageThreadList();
            }

            // Both calls are needed: super.done finishes the response listener's own handling, and
            // the widget's done ends the running state set above.
            @Override
            public void done() {
                super.done();
                MessageThreadWidget.this.done();
            }
        });
    }

    /**
     * The widget layout shows the newest threads, the full-screen layout all of them.
     */
    private void setupMessageThreadList() {
        if (mMessageThreads != null && mMessageThreads.length > 0) {
            // With 5 threads the item shows (5 > 3): the widget layout builds rows for threads 0
            // to 2, and full screen builds all 5. With exactly 3 threads the item stays hidden.
            mMenuItemFullscreen.setVisible(mMessageThreads.length > MESSAGE_THREAD_WIDGET_SIZE_WIDGET_STATE);
            mEmptyView.setVisibility(View.GONE);
            List<MessageThreadListItem> list = new ArrayList<>();
            for (MessageThread messageThread : mMessageThreads) {
                // The check comes before the add, so the widget layout stops at exactly three
                // rows.
                if (getLayoutState() == LAYOUT_STATE_WIDGET && list.size() >= MESSAGE_THREAD_WIDGET_SIZE_WIDGET_STATE) {
                    break;
                }
                list.add(MessageThreadListItem.createMessageThreadListItem(getContext(), messageThread));
            }
            mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<>(list, this));
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            // Clearing the adapter drops rows left from an earlier, longer list.
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * The whole array goes to the activity along with the row's index.
     */
    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T model, int position) {
        // The rows are the first threads of the list, so the row's position is the thread's.
        startActivity(MessageThreadActivity.getLauncherIntent(getContext(), mMessageThreads, position));
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Both layouts rebuild the list, since the number of rows depends on the layout state.
     */
    @Override
    protected void onFullScreenLayout() {
        setupMessageThreadList();
    }

    @Override
    protected void onWidgetLayout() {
        setupMessageThreadList();
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.communication_widget_title);
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {
        return true;
    }

    @Override
    public void onRefresh() {
        // Clearing first means that if the widget is saved before this load ends, the saved state
        // holds null and the recreated widget loads again.
        mMessageThreads = null;
        loadMessageThreads();
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        // ignore
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.messagethread_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_full_screen) {
                // The title names the layout the next click switches to.
                if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                    fullScreen();
                    menuItem.setTitle(R.string.app_showWidget_action);
                } else {
                    widgetScreen();
                    menuItem.setTitle(R.string.app_showAll_action);
                }
                return true;
            } else if (menuItem.getItemId() == R.id.messagethread_widget_action_new) {
                startActivity(NewMessageThreadActivity.getLauncherIntent(getContext()));
                return true;
            }
            return false;
        }
    };

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return NewMessageThreadActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.messages_send_title);
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        return actions;
    }

    /**
     * Threads change when one is created, answered or read; the list is fetched again on the
     * widget's handler thread.
     */
    @Override
    public void onNewMessageThreadCreated() {
        refreshLater();
    }

    @Override
    public void onMessagesRead() {
        refreshLater();
    }

    @Override
    public void onMessageAdded() {
        refreshLater();
    }

    private void refreshLater() {
        // Each event posts its own refresh. One posted while a load is already running clears the
        // threads and then returns at the running check, so the newer state is fetched only by a
        // later event or refresh.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    /**
     * Row model for one thread. Its four texts fill the start and end of the top and bottom lines,
     * and it carries the thread itself.
     */
    static class MessageThreadListItem extends ListItemModel<MessageThread> {

        MessageThreadListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, MessageThread domainModel) {
            super(startTop, endTop, startBottom, endBottom, domainModel);
        }

        /**
         * Subject and date of the newest message; an unread thread is bold and marked unread.
         */
        static MessageThreadListItem createMessageThreadListItem(Context context, MessageThread messageThread) {
            StyledText subject = new StyledText(messageThread.getSubject());
            // A thread without a date gets an empty top-end text rather than a formatted one.
            CharSequence date = messageThread.getDate() == null ? "" : MobilebankConfiguration.getInstance().formatDate(messageThread.getDate().toDate());
            CharSequence state = "";
            // A read thread keeps a plain subject and an empty bottom-start text; an unread one
            // gets a bold subject and a bold unread label there.
            if (messageThread.isUnread()) {
                subject.makeBold();
                state = new StyledText(context.getString(R.string.communication_thread_unread_label)).makeBold();
            }
            return new MessageThreadListItem(subject, date, state, "", messageThread);
        }
    }
}
