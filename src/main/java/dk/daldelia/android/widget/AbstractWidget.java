package dk.daldelia.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnOverviewChangedListener;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.ui.AnimationUtils;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for dashboard widgets. The container calls onAttached, then onCreateWidgetView, then
 * onFragmentCreated. Most helpers delegate to the container and require onAttached to have run
 * first.
 */
public abstract class AbstractWidget implements IDashboardWidget, ActivityProvider, OnOverviewChangedListener {

    protected static final int LAYOUT_STATE_FULL_SCREEN = 1;
    protected static final int LAYOUT_STATE_WIDGET = 2;
    private static final int STATE_OK = 0;
    private static final int STATE_USER_INVALID = 2;
    private static final String DATA_EXPANDED = AbstractWidget.class.getSimpleName() + ".DATA_EXPANDED";
    protected Handler mHandler;
    private boolean mRunning;
    private int mState = STATE_OK;
    //view related
    private ViewGroup mRootView;
    private ViewGroup mWidgetContainerView;
    private View mWidgetView;
    private View mCounterBatch;
    private View mWidgetDividerTop;
    private View mWidgetHeader;
    private View mWidgetDividerBottom;
    private TextView mTitleView;
    private View mExpandCollapseDivider;
    private Toolbar mWidgetToolbar;
    private CheckBox mCheckBox;
    private WidgetContainer mWidgetContainer;
    private boolean mExpanded;
    private final String mId;
    private Map<String, Object> mArguments;
    private View mProgressIndicator;
    private View mWidgetMessageFrame;
    private ViewGroup mWidgetLayout2;
    private int mLayoutState = LAYOUT_STATE_WIDGET;
    private boolean mExpandedForFullScreen = false;

    public AbstractWidget(String id, boolean expanded, Map<String, Object> arguments) {
        // The no-argument Handler binds to the current thread's Looper, so widgets must be
        // constructed on a thread that has one.
        mHandler = new Handler();
        mExpanded = expanded;
        mArguments = arguments;
        mId = id;
    }

    /**
     * @return true if the widget has sent a request (to the server) that is
     * pending (not completed, failed or succeeded)
     */
    protected boolean isRunning() {
        return mRunning;
    }

    protected void running() {
        running(true);
    }

    protected void running(boolean hideContent) {
        mRunning = true;
        // Any previous error message is cleared when a new request starts. Requires
        // onCreateWidgetView to have run, since the frame is dereferenced without a null check.
        mWidgetMessageFrame.setVisibility(View.GONE);
        if (mProgressIndicator != null) {
            mProgressIndicator.bringToFront();
            // With hideContent true, the indicator covers the content. With false it stays
            // INVISIBLE, keeping its space without being drawn.
            mProgressIndicator.setVisibility(hideContent ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void done() {
        done(true);
    }

    protected void done(boolean showContent) {
        mRunning = false;
        if (mProgressIndicator != null) {
            // done(false) leaves the indicator visible, hiding the content after the request ends.
            mProgressIndicator.setVisibility(showContent ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Get notified that the widget has been added by the Widget Container
     *
     * @param widgetContainer The callback object for the widget to interact with the Widget Container.
     */
    @Override
    public void onAttached(WidgetContainer widgetContainer) {
        mWidgetContainer = widgetContainer;
        // Registration happens once, at attach time. isOverviewChangedListener() must give its
        // final answer by then; changing it later does not register or unregister.
        if (isOverviewChangedListener()) {
            GenericListener.registerListener(this, OnOverviewChangedListener.class);
        }
    }

    @Deprecated
    protected Fragment getParentFragment() {
        return mWidgetContainer.getParent();
    }

    public Context getContext(){
         return mWidgetContainer.getContext();
    }

    protected Resources getResources() {
        return getContext().getResources();
    }


    @Override
    public final View onCreateWidgetView(ViewGroup container, Bundle savedInstanceState) {
        //create the widgets layout
        if (!isUserStateValid()) {
            // The user state is checked here, at view creation, and mState is never set back to
            // STATE_OK. A user who logs in before onFragmentCreated still does not get
            // onWidgetCreated for this instance.
            mState = STATE_USER_INVALID;
        }

        //setup the basic layout
        mRootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.widget_layout, container, false);
        if (!useDefaultPadding()) {
            ViewGroup v = mRootView.findViewById(R.id.widgetPaddingContainer);
            v.setPadding(0, 0, 0, 0);
        }
        mCounterBatch = mRootView.findViewById(R.id.widgetCounterBatch);
        mWidgetDividerTop = mRootView.findViewById(R.id.widgetDividerTop);
        mWidgetHeader = mRootView.findViewById(R.id.widgetHeader);
        mWidgetDividerBottom = mRootView.findViewById(R.id.widgetDividerBottom);
        mWidgetContainerView = mRootView.findViewById(R.id.widgetContainer);
        mProgressIndicator = mRootView.findViewById(R.id.widgetProgressBarCircle);
        mWidgetMessageFrame = mRootView.findViewById(R.id.widgetMessageFrame);
        // Hidden until setGenericMessage shows it.
        mWidgetMessageFrame.setVisibility(View.GONE);
        mWidgetLayout2 = mRootView.findViewById(R.id.widgetLayout2);

        // Saved state is stored under the widget id, so ids must be unique among widgets sharing
        // one saved bundle. When the key is absent, the constructor's expanded flag is kept.
        Bundle widgetInstanceBundle = getWidgetInstanceBundle(savedInstanceState);
        if (widgetInstanceBundle != null) {
            mExpanded = widgetInstanceBundle.getBoolean(DATA_EXPANDED, mExpanded);
        }
        //setup the footer
        mWidgetToolbar = (Toolbar) mRootView.findViewById(R.id.widgetToolbar);
        if (hasFooterToolbar()) {
            mWidgetToolbar.inflateMenu(getWidgetFooterMenuResourceId());
            mWidgetToolbar.setOnMenuItemClickListener(getWidgetFooterOnMenuItemClickListener());
        } else {
            mWidgetToolbar.setVisibility(View.GONE);
            mWidgetDividerBottom.setVisibility(View.GONE);
        }

        //create the widget content view.
        mWidgetView = onCreateView(mWidgetContainerView, widgetInstanceBundle);
        // onCreateView receives only this widget's saved sub-bundle and may return null, in which
        // case the container stays empty.
        if (mWidgetView != null) {
            mWidgetContainerView.addView(mWidgetView);
        }

        return mRootView;
    }

    private Bundle getWidgetInstanceBundle(Bundle savedInstanceState) {
        return savedInstanceState != null ? savedInstanceState.getBundle(getWidgetBundleKey()) : null;
    }

    /**
     * The widget id doubles as the key of its state inside the shared saved-instance bundle.
     */
    private String getWidgetBundleKey() {
        return mId;
    }

    private void setupHeaderView(Bundle widgetInstanceBundle) {
        ViewGroup headerLayout = mRootView.findViewById(R.id.widgetHeader);
        if (hasHeaderView()) {
            headerLayout.setVisibility(View.VISIBLE);
            mCheckBox = headerLayout.findViewById(R.id.widgetExpandCollapseCheckbox);
            mTitleView = headerLayout.findViewById(R.id.widgetTitle);
            mTitleView.setText(getTitle());
            mExpandCollapseDivider = headerLayout.findViewById(R.id.widgetHeaderDivider);
            mCheckBox.setChecked(mExpanded);
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox) v;
                    switchShowHideWidget(cb.isChecked());
                }
            });
            adjustExpandCollapseViews();
            // Applies the initial expanded or collapsed state and notifies the container, so the
            // restored state is animated into place like a user toggle.
            switchShowHideWidget(mCheckBox.isChecked());
        } else {
            headerLayout.setVisibility(View.GONE);
            mWidgetDividerTop.setVisibility(View.GONE);
        }
    }

    private void adjustExpandCollapseViews() {
        if (isExpandableInternal()) {
            setExpandCollapseVisibility(View.VISIBLE);
        } else {
            setExpandCollapseVisibility(View.GONE);
        }
    }

    private void setExpandCollapseVisibility(int visibility) {
        mExpandCollapseDivider.setVisibility(visibility);
        mCheckBox.setVisibility(visibility);
    }

    /**
     * The container is told before the widget animates.
     */
    private void switchShowHideWidget(boolean isVisible) {
        mWidgetContainer.onExpand(getId(), isVisible);
        if (isVisible) {
            expand();
        } else {
            collapse();
        }
    }

    protected boolean isWidgetInDefaultDomain() {
        return mWidgetContainer.isWidgetInDefaultDomain();
    }

    @Override
    public final void onFragmentCreated(Bundle savedInstanceState) {
        // Header setup happens here rather than at view creation, after the subclass content view
        // exists, so the initial expand/collapse applies to it.
        setupHeaderView(getWidgetInstanceBundle(savedInstanceState));
        if (isUserStateValid()) {
            //if user is in a valid state, initialize the widget.
            if (mState == STATE_OK) {
                onWidgetCreated(getWidgetInstanceBundle(savedInstanceState));
            }
        } else {
            onUserStateInvalid(savedInstanceState);
        }
    }

    private void onUserStateInvalid(Bundle savedInstanceState) {
        if (mWidgetView != null) {
            mWidgetView.setVisibility(View.GONE);
        }
        if (mWidgetToolbar != null) {
            mWidgetToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Gets a boolean indicating if the widget is expandable
     * (only possible when the user is logged in)
     *
     * @return true if the widget is expandable
     */
    private boolean isExpandableInternal() {
        // A logged-out user never sees the expand/collapse control, whatever the subclass returns
        // from isExpandable().
        if (!MobilebankApplication.isLoggedIn()) {
            return false;
        }
        return isExpandable();
    }

    /**
     * Collapse the widget
     */
    @Override
    public final void collapse() {
        // Unlike expand(), this does not update the checkbox. Code that collapses programmatically
        // must set it itself, as widgetScreen does.
        mExpanded = false;
        onWidgetExpand(false);
    }

    /**
     * Expand the widget
     */
    @Override
    public final void expand() {
        mExpanded = true;
        onWidgetExpand(true);
        refreshCheckbox();
    }

    /**
     * mCheckBox is only assigned in setupHeaderView when hasHeaderView() is true. Without it
     * there is no checkbox to update.
     */
    private final void refreshCheckbox() {
        if (mCheckBox != null) {
            mCheckBox.setChecked(mExpanded);
        }
    }

    /**
     * Called when a widget is expanded or collapsed
     *
     * @param expanding false if the widget is collapsing
     */
    protected void onWidgetExpand(boolean expanding) {
        // The animation follows mExpanded, which expand() and collapse() set before calling here.
        // The expanding parameter only drives the divider.
        if (mWidgetContainerView != null) {
            if (isExpanded()) {
                AnimationUtils.expand(mWidgetContainerView);
            } else {
                AnimationUtils.collapse(mWidgetContainerView);
            }
        }
        if (mWidgetDividerTop != null) {
            mWidgetDividerTop.setVisibility(expanding && hasHeaderView() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * @return true if the widget is expanded
     */
    protected boolean isExpanded() {
        return mExpanded;
    }


    /**
     * Gets a boolean value indicating if the widget has a header
     * (a view that includes the title of the widget and possibly an expand/collapse checkbox
     *
     * @return true if the widget has a header
     */
    protected boolean hasHeaderView() {
        return true;
    }

    /**
     * Return a boolean indicating if the widget is can be expanded
     */
    protected boolean isExpandable() {
        return true;
    }

    /**
     * Gets a boolean indicating if the widget uses secure data
     *
     * @return true if the user should be logged in, to use this widget
     */
    protected abstract boolean isSecure();

    /**
     * Get the widget title
     *
     * @return a CharSequence with the widget title
     */
    protected abstract CharSequence getTitle();

    /**
     * Gets a boolean indicating if this widget is available to the user
     *
     * @param serviceConfiguration
     * @return true if the service can be used
     */
    @Override
    public abstract boolean isServiceAvailable(ServiceConfiguration serviceConfiguration);


    public void onSaveWidgetInstanceState(Bundle widgetStateBundle) {
        //save the widget state
    }

    /**
     * Saves the expanded state and the subclass's state under the widget id, where
     * onCreateWidgetView reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Bundle widgetStateBundle = new Bundle();
        widgetStateBundle.putBoolean(DATA_EXPANDED, mExpanded);
        onSaveWidgetInstanceState(widgetStateBundle);
        bundle.putBundle(getWidgetBundleKey(), widgetStateBundle);
    }

    /**
     * Undoes the registration of onAttached.
     */
    @Override
    public void onDestroy() {
        if (isOverviewChangedListener()) {
            GenericListener.unregisterListener(this, OnOverviewChangedListener.class);
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Looks the view up in the widget's layout; null before the layout is created.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return mRootView == null ? null : (T) mRootView.findViewById(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Called when the widget is ready to create its content view
     *
     * @param container
     * @param savedInstanceState
     * @return the content view
     */
    protected abstract View onCreateView(ViewGroup container, Bundle savedInstanceState);


    /**
     * Called when the widget is added to the Widget Container
     *
     * @param savedInstanceState
     */
    public void onWidgetCreated(Bundle savedInstanceState) {
        //called only if user is in a valid state
    }


    /**
     * @return false to remove the padding around the widget content
     */
    protected boolean useDefaultPadding() {
        return true;
    }

    /**
     * This fragment is visible
     */
    @Override
    public void onVisible() {
    }

    /**
     * This fragment is being displayed
     */
    @Override
    public void onResume() {
    }

    /**
     * This fragment is going out of view
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void questionOk(int which) {
    }

    @Override
    public void alertOk(int which) {
    }


    /**
     * Get the widget footer menu resource id
     *
     * @return the menu id, Integer.MIN_VALUE if no menu should be added
     */
    protected abstract int getWidgetFooterMenuResourceId();

    /**
     * Gets the listener for the footer menu items
     *
     * @return the listener, null if no menu should be added
     */
    protected abstract Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener();

    /**
     * Check if the user is in a valid state (logged in or not logged in)
     */
    private boolean isUserStateValid() {
        // A non-secure widget is always valid. A secure one is valid only while logged in.
        return !isSecure() || isLoggedIn();
    }

    protected final boolean isLoggedIn() {
        return MobilebankApplication.isLoggedIn();
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return mWidgetContainer.getTaskActivity();
    }


    /**
     * Starts a new activity from the widget
     *
     * @param intent
     */
    public void startActivity(Intent intent) {
        mWidgetContainer.startActivity(getId(), intent);
    }

    /**
     * Start a new activity from the widget, specifying a request code, which will be used for reference
     * when the activity is finished and returns back.
     *
     * @param requestCode
     * @param intent
     */
    protected void startActivityForResult(int requestCode, Intent intent) {
        mWidgetContainer.startActivityForResult(getId(), requestCode, intent);
    }

    protected void requestPermissions(String[] permissions, int requestCode) {
        mWidgetContainer.requestPermissions(getId(), permissions, requestCode);
    }

    protected final View getWidgetView() {
        return mWidgetView;
    }

    protected final ViewGroup getWidgetContainerView() {
        return mWidgetContainerView;
    }

    public void showAlertDialog(int message, int title) {
        mWidgetContainer.showAlertDialog(message, title);
    }

    public void showAlertDialog(String message, String title) {
        mWidgetContainer.showAlertDialog(message, title);
    }

    public void showAlertDialog(String message, String title, int requestCode) {
        mWidgetContainer.showAlertDialog(getId(), message, title, requestCode);
    }

    public void showConfirmationDialog(int message, int title, int requestCode) {
        mWidgetContainer.showConfirmationDialog(getId(), message, title, requestCode);
    }

    public void showConfirmationDialog(String message, String title, int requestCode) {
        mWidgetContainer.showConfirmationDialog(getId(), message, title, requestCode);
    }

    public void showCustomDialog(GenericDialog dialog, int requestCode) {
        mWidgetContainer.showCustomDialog(getId(), dialog, requestCode);

    }

    protected final BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    protected final void showToolBar() {
        mWidgetToolbar.setVisibility(View.VISIBLE);
    }

    protected void hideToolBar() {
        mWidgetToolbar.setVisibility(View.GONE);
    }

    protected final void onCounterBatchChanged(int numValue) {
        if (mCounterBatch == null) {
            return;
        }
        // Zero and negative values remove the badge. The container is still notified with the raw
        // value below.
        if (numValue < 1) {
            mCounterBatch.setBackground(null);
        } else {
            // Any value of 1 or more gets a badge with its decimal text, e.g. 12 shows "12".
            mCounterBatch.setBackground(new CounterBatchDrawable(getContext(), String.valueOf(numValue), 8));
        }

        mWidgetContainer.counterBatchChanged(getId(), numValue);
    }

    protected void loadOverView() {
        // Only success reaches onOverViewLoaded. A failed request leaves the widget as it was.
        OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {
            @Override
            public void success(Overview overview) {
                onOverViewLoaded(overview);
            }

            @Override
            public void error(NetworkError networkError, Overview serverResult) {
            }

        });
    }

    protected void onOverViewLoaded(Overview overview) {
    }

    /**
     * Get a boolean value indicating if the widget is interested in receiving OnOverviewChange callback.
     */
    @Override
    public boolean isOverviewChangedListener() {
        return false;
    }

    @Override
    public void overviewChanged() {
        // Checked again on each callback, so a listener with the flag turned off does not reload.
        if (isOverviewChangedListener()) {
            loadOverView();
        }
    }

    public Toolbar getWidgetToolbar() {
        return mWidgetToolbar;
    }

    protected <T> T getArgument(String arg) {
        // The cast is unchecked. A wrong T surfaces as a ClassCastException where the caller
        // assigns the result. A null map yields null.
        return mArguments != null ? (T) mArguments.get(arg) : null;
    }

    /**
     * Adds an argument to the widget.
     *
     * @param key
     * @param value
     * @param <T>
     */
    protected <T> void addArgument(String key, T value) {
        // Requires the map passed to the constructor to be non-null and modifiable.
        mArguments.put(key, value);
    }

    protected boolean hasFooterToolbar() {
        // Both parts are needed. Integer.MIN_VALUE means no menu, and a null listener also
        // suppresses the footer.
        return (getWidgetFooterMenuResourceId() != Integer.MIN_VALUE && getWidgetFooterOnMenuItemClickListener() != null);
    }

    protected View getWidgetHeader() {
        return mWidgetHeader;
    }

    /**
     * Call this method if the widget should fill the view
     * This is useful if the widget allow the user to do scrolling with custom view elements
     */
    protected void fullScreen() {
        // Full screen hides the expand/collapse control and forces the widget open, because a
        // collapsed widget cannot fill the screen.
        mLayoutState = LAYOUT_STATE_FULL_SCREEN;

        if (hasHeaderView()) {
            setExpandCollapseVisibility(View.GONE);
        }
        if (!isExpanded()) {
            expand();
            // Record that the expansion came from full screen, not from the user, so widgetScreen
            // can undo exactly this.
            mExpandedForFullScreen = true;
        }


        mWidgetLayout2.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mWidgetLayout2.requestLayout();
        // onFullScreenLayout runs only after the container reports that its layout pass is done,
        // so measured heights are valid there.
        mWidgetContainer.onFullScreenLayout(getId(), new WidgetContainer.OnFullScreenLayoutListener() {
            @Override
            public void onFullScreenLayoutCompleted() {
                onFullScreenLayout();
            }
        });
    }

    /**
     * Will return the height of the widget container view
     */
    protected int getWidgetContainerViewHeight() {
        return mWidgetContainerView.getHeight();
    }

    /**
     * Call this method if the widget is no longer in full screen mode
     * If the widget has some user content dragged into it, it should be accepted now.
     */
    protected void widgetScreen() {
        mLayoutState = LAYOUT_STATE_WIDGET;
        if (hasHeaderView()) {
            adjustExpandCollapseViews();
        }
        onWidgetLayout();
        // Requires the parent to have given the root view MarginLayoutParams; any other type fails
        // this cast.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRootView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRootView.requestLayout();
        mWidgetContainer.onWidgetLayout(getId());

        //did the layout engine expand the widget ?
        if (mExpandedForFullScreen) {
            // Collapse only if fullScreen did the expanding, so a widget the user had expanded
            // stays expanded. The checkbox is reset by hand because collapse() leaves it alone.
            collapse();
            mExpandedForFullScreen = false;
            refreshCheckbox();
        }


    }

    protected void onFullScreenLayout() {

    }

    /**
     * Called when the widget is not in full screen mode and should
     * Accept dragged content
     */
    protected void onWidgetLayout() {
    }

    protected int getLayoutState() {
        return mLayoutState;
    }

    protected void openSelector(DropzoneRecyclerAdapter adapter, DropzoneDropListener mDropListener, int dividerHeightDp) {
        mWidgetContainer.openSelector(adapter, mDropListener, dividerHeightDp);
    }

    protected View getTabTitleView() {
        return mWidgetContainer.getTabTitleView();
    }

    protected void scrollToView(View view) {
        mWidgetContainer.scrollToView(view);
    }

    protected void scrollToView(View view, IResponseListener responseListener) {
        mWidgetContainer.scrollToView(view, responseListener);
    }

    public abstract class WidgetResponseListener<T> extends AbstractResponseListener<T> {

        final View.OnClickListener retryHandler;

        public WidgetResponseListener(ActivityProvider activityProvider, View.OnClickListener retryHandler) {
            this(activityProvider, -1, retryHandler);
        }

        public WidgetResponseListener(ActivityProvider activityProvider, int progressMessage, View.OnClickListener retryHandler) {
            super(activityProvider, progressMessage);
            this.retryHandler = retryHandler;
        }

        /**
         * The base handling runs first, and the inline message is shown afterwards. error() below
         * does not call super, so for network errors the inline message replaces the base handling
         * entirely.
         */
        @Override
        public void apiException(RestApiException apiException) {
            super.apiException(apiException);
            setGenericMessage(apiException.getMessage(), retryHandler);
        }

        @Override
        public void error(NetworkError networkError, T serverResult) {
            setGenericMessage(networkError.getMessage(), retryHandler);
        }
    }

    protected void closeSelector() {
        mWidgetContainer.closeSelector();
    }

    protected void addAccountTransactionListWidget(HashMap<String, Object> arguments) {
        mWidgetContainer.addAccountTransactionListWidget(arguments, mId);
    }

    protected void updateAccountTransactionListWidgetArgument(String key, Serializable serializable) {
        mWidgetContainer.updateAccountTransactionListWidgetArgument(key, serializable, mId);
    }

    /**
     * Does nothing before the view is created or for empty text. An empty value does not hide a
     * subtitle that is already shown.
     */
    protected void setSubTitle(String sub) {
        ViewGroup rootView = mRootView;
        if (rootView == null) {
            return;
        }
        TextView subTitleView = rootView.findViewById(R.id.widgetSubTitle);
        if (subTitleView != null && !TextUtils.isEmpty(sub)) {
            subTitleView.setText(sub);
            subTitleView.setVisibility(View.VISIBLE);
        }
    }

    protected void removeWidget(boolean b) {
        mWidgetContainer.removeWidget(getId(), b);
    }

    @Override
    public ViewGroup getRootView() {
        return mRootView;
    }

    protected void setGenericMessage(int errorMessage) {
        setGenericMessage(errorMessage, null);
    }

    protected void setGenericMessage(int errorMessage, View.OnClickListener onClickListener) {
        setGenericMessage(getResources().getString(errorMessage), onClickListener);
    }

    protected void setGenericMessage(String errorMessage) {
        setGenericMessage(errorMessage, null);
    }

    /**
     * Replaces the widget content with a message. The retry button appears only when a listener is
     * given. Requires onCreateView to have returned a non-null view.
     */
    protected void setGenericMessage(String errorMessage, View.OnClickListener onClickListener) {

        View button = mWidgetMessageFrame.findViewById(R.id.widgetRetryButton);

        mWidgetMessageFrame.setVisibility(View.VISIBLE);
        mWidgetMessageFrame.bringToFront();
        mWidgetView.setVisibility(View.GONE);
        TextView textView = mWidgetMessageFrame.findViewById(R.id.widgetMessage);
        textView.setText(errorMessage);

        if (onClickListener == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Content is restored before the listener runs, so the listener can call
                    // running() or setGenericMessage() again without the old message frame staying
                    // on top.
                    mWidgetMessageFrame.setVisibility(View.GONE);
                    mWidgetView.setVisibility(View.VISIBLE);
                    onClickListener.onClick(v);
                }
            });
        }
    }
}
