/*
 * Shows one dashboard domain as a retained fragment. On attach it reads the domain position from
 * its arguments, loads that domain's configured widgets, and keeps only those that pass the app
 * and bank configuration checks, in two insertion-ordered maps keyed by widget id. Lifecycle
 * calls, pull-to-refresh and visibility changes are passed on to each kept widget. As the widgets'
 * container, it routes activity results, permission results and dialog answers back to the widget
 * that asked, using keys built from the widget id and request code. It also runs a widget's
 * full-screen layout (onFullScreenLayout, later undone by onWidgetLayout), adds and removes widget
 * views at runtime, and forwards selector, login and counter events to the host through Callback.
 */
package dk.daldelia.android.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both ActivityProvider and WidgetContainer, so every widget talks to its host only
 * through this fragment and never to the activity directly.
 */
public class DomainFragment extends Fragment implements ActivityProvider, IDashboardWidget.WidgetContainer {

    private static final String TAG = DomainFragment.class.getSimpleName();
    /**
     * Arguments key holding the domain position; written by getInstance and read back in onAttach
     * and isWidgetInDefaultDomain.
     */
    private static final String TAG_ARGUMENT_DOMAIN_POSITION = DomainFragment.class.getName() + ".TAG_DOMAIN_TAB";

    /**
     * Holds only widgets that passed the visibility checks in attachWidget, so every loop over its
     * values skips hidden widgets.
     */
    protected Map<String, IDashboardWidget> mWidgets;
    /**
     * Same keys as mWidgets, mapped to the configuration entries, so expand state and batch counts
     * reported by a widget can be stored on its entry.
     */
    private Map<String, DomainWidget> mDomainWidgets;

    private Callback mCallback;

    private DashboardScrollView mDashboardScrollView;

    // Track which widget waits for data returned from startActivityForResult & dialog response
    private Set<String> mWidgetsWaitingForResult;
    /**
     * Keys come from waitingForResultKey; each key is removed as soon as its answer has been
     * passed to the widget.
     */
    private Set<String> mWidgetsWaitingForPermission;
    private Set<String> mWidgetsWaitingForDialog;

    /**
     * Container holding the views of the attached widgets
     */
    protected ViewGroup mWidgetList;

    /**
     * Kept in a field so onWidgetLayout can detach the scroll-pinning listener added by
     * onFullScreenLayout; a second onFullScreenLayout before onWidgetLayout replaces the
     * reference.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    /*
     * The widgets configured for this domain, in display order.
     * */
    protected List<DomainWidget> mDomainWidgetsList;
    /**
     * Set in onActivityCreated; refreshWidgets and the full-screen methods use it, so they must
     * not run before the view exists.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * The position is stored in the arguments rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static DomainFragment getInstance(int position) {
        DomainFragment dashboardTabFragment = new DomainFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_ARGUMENT_DOMAIN_POSITION, position);
        dashboardTabFragment.setArguments(args);
        return dashboardTabFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Callback, or this cast throws ClassCastException; the
        // callback is refreshed on every attach, even when the early return below skips the rest.
        mCallback = ((Callback) getActivity());
        // Linked maps keep insertion order, so views are added and callbacks are dispatched in the
        // configured display order. onAttach runs again for each new host activity; the retained
        // instance keeps its widgets and pending keys then.
        if (mWidgets != null) {
            return;
        }
        mWidgets = new LinkedHashMap<>();
        mDomainWidgets = new LinkedHashMap<>();

        mWidgetsWaitingForResult = new HashSet<>();
        mWidgetsWaitingForPermission = new HashSet<>();
        mWidgetsWaitingForDialog = new HashSet<>();

        // Relies on the arguments set by getInstance being present.
        int domainPosition = getArguments().getInt(TAG_ARGUMENT_DOMAIN_POSITION);
        // A null list leaves both maps empty, so the domain shows no widgets.
        mDomainWidgetsList = DashboardDomainService.getDomainWidgets(domainPosition);

        if (mDomainWidgetsList != null) {
            for (DomainWidget domainWidget : mDomainWidgetsList) {
                attachWidget(domainWidget);
            }
        }
    }

    /**
     * Resolves the widget for a configuration entry and registers it only if it is visible; it
     * returns the widget either way, and null only when the dashboard configuration has no widget
     * for the entry.
     */
    protected IDashboardWidget attachWidget(DomainWidget domainWidget) {
        boolean widgetIsVisible = true;

        IDashboardWidget widget = DashboardConfigurationProvider.getDashboardConfiguration().getWidget(domainWidget);

        if (widget != null) {
            // Hide widgets disabled by the app configuration or not available for the configured services
            if (getBankConfiguration().getAgreementConfiguration() != null && getBankConfiguration().getServiceConfiguration() != null) {
                AppConfigurationModel appConfigurationModel = AbstractService.getSessionHandler().getAppConfiguration();
                boolean isWidgetTypeDisabled = false;

                if (appConfigurationModel != null) {
                    ArrayList<String> disabledWidgets = appConfigurationModel.getDisabledWidgets();
                    if (disabledWidgets != null && disabledWidgets.size() > 0) {
                        // The match is on the type's configuration name, so disabling a type hides
                        // every widget of that type.
                        isWidgetTypeDisabled = disabledWidgets.contains(domainWidget.getType().confName);
                    }
                }

                widgetIsVisible = !isWidgetTypeDisabled;

                if (widgetIsVisible) {
                    ServiceConfiguration serviceConfiguration = getBankConfiguration().getServiceConfiguration();
                    // Each later check runs only while the widget is still visible, so the first
                    // failing check decides.
                    widgetIsVisible = widget.isServiceAvailable(serviceConfiguration);
                }

                if (widgetIsVisible && getBankConfiguration().getOperationalStatusWidgetConfiguration() != null) {
                    WidgetServiceConfigurationModel operationalStatusWidgetConfiguration = getBankConfiguration().getOperationalStatusWidgetConfiguration();
                    widgetIsVisible = widget.isWidgetAvailable(operationalStatusWidgetConfiguration);
                }
            }

            // Registration comes before onAttached, so a widget calling back into this container
            // from onAttached is already found by its id.
            if (widgetIsVisible) {
                mWidgets.put(widget.getId(), widget);
                mDomainWidgets.put(widget.getId(), domainWidget);
                widget.onAttached(this);
            }
        }
        // Callers must check mWidgets to learn whether the returned widget was actually attached.
        return widget;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance is what makes the early return in onAttach keep the widget
        // instances and pending keys across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.domain_fragment, container, false);
        mWidgetList = view.findViewById(R.id.widgetList);
        mDashboardScrollView = view.findViewById(R.id.domainFragmentNestedScrollView);

        // Runs on every view recreation of the retained fragment, so each widget is asked for a
        // new view each time; widgets returning null add nothing.
        for (IDashboardWidget widget : mWidgets.values()) {
            View v = widget.onCreateWidgetView(mWidgetList, savedInstanceState);
            if (v != null) {
                mWidgetList.addView(v);
                // Each new widget view fades in from transparent to opaque over 2000 ms.
                ObjectAnimator animation = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
                animation.setDuration(2000);
                animation.start();
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the layout.
        mSwipeRefreshLayout = getView().findViewById(R.id.dashboardSwipeToRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWidgets();
            }
        });
    }

    /**
     * Pull-to-refresh handler: first resets the overview at most once, then asks every visible
     * widget to refresh.
     */
    private void refreshWidgets() {
        for (IDashboardWidget widget : mWidgets.values()) {
            if (widget.isOverviewChangedListener()) {
                // The break keeps the reset to a single call, even when several widgets listen for
                // overview changes, and it happens before any widget refreshes.
                OverviewService.resetOverview();
                break;
            }
        }
        for (IDashboardWidget widget : mWidgets.values()) {
            widget.onRefresh();
        }
        // The spinner is cleared right after the refresh calls return and does not wait for
        // widgets to finish loading.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        for (IDashboardWidget widget : mWidgets.values()) {
            // savedInstanceState is null on first creation, and widgets receive it unchanged.
            widget.onFragmentCreated(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (IDashboardWidget widget : mWidgets.values()) {
            widget.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the instance retained, this runs only when the fragment is finally destroyed, not
        // on every activity recreation.
        for (IDashboardWidget widget : mWidgets.values()) {
            widget.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (IDashboardWidget widget : mWidgets.values()) {
            widget.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (IDashboardWidget widget : mWidgets.values()) {
            widget.onResume();
        }
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // The host must be an AbstractTaskActivity; every dialog method below goes through this
        // cast.
        return (AbstractTaskActivity) getActivity();
    }

    @Override
    public void onExpand(String widgetId, boolean expanded) {
        DomainWidget domainWidget = mDomainWidgets.get(widgetId);
        if (domainWidget != null) {
            // The entry stores the inverse of the expanded flag; unknown ids are ignored.
            domainWidget.setCollapsed(!expanded);
        }
    }

    @Override
    public void onLoginRequested(String widgetId) {
        // The widget id is not used; any widget's request leads to the same host login call.
        mCallback.onLoginRequested();
    }

    @Override
    public void startActivity(String widgetId, Intent intent) {
        // The nested scroll is started even when the intent is null, in which case no activity is
        // launched.
        mDashboardScrollView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(String widgetId, int requestCode, Intent intent) {
        // Must add at once!
        mWidgetsWaitingForResult.add(waitingForResultKey(widgetId, requestCode));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the pending key from id and request code, for example widget "accounts" with code 3
     * gives "accounts_3".
     */
    private String waitingForResultKey(String widgetId, int requestCode) {
        return widgetId + "_" + requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every widget is checked, so if two widgets wait on the same request code, each one with
        // a pending key gets the result.
        for (IDashboardWidget widget : mWidgets.values()) {
            String key = waitingForResultKey(widget.getId(), requestCode);
            if (mWidgetsWaitingForResult.contains(key)) {
                mWidgetsWaitingForResult.remove(key);
                widget.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void requestPermissions(String widgetId, String[] permissions, int requestCode) {
        // Permission keys use the same format but a separate set, so a widget can reuse a request
        // code for a result and a permission request without the two clashing.
        mWidgetsWaitingForPermission.add(waitingForResultKey(widgetId, requestCode));
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IDashboardWidget widget : mWidgets.values()) {
            String key = waitingForResultKey(widget.getId(), requestCode);
            if (mWidgetsWaitingForPermission.contains(key)) {
                mWidgetsWaitingForPermission.remove(key);
                widget.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void showAlertDialog(int title, int message) {
        // Dialogs shown without a widget id are not put in mWidgetsWaitingForDialog, so no widget
        // is called back for them.
        getTaskActivity().showAlertDialog(title, message);
    }

    @Override
    public void showAlertDialog(String title, String message) {
        getTaskActivity().showAlertDialog(title, message);
    }

    @Override
    public void showAlertDialog(String widgetId, String title, String message, int requestCode) {
        // Must add at once!
        mWidgetsWaitingForDialog.add(waitingForResultKey(widgetId, requestCode));
        getTaskActivity().showAlertDialog(title, message, requestCode);
    }

    @Override
    public void showConfirmationDialog(String widgetId, int title, int message, int requestCode) {
        // Must add at once!
        mWidgetsWaitingForDialog.add(waitingForResultKey(widgetId, requestCode));
        getTaskActivity().showConfirmationDialog(title, message, requestCode);
    }

    @Override
    public void showConfirmationDialog(String widgetId, String title, String message, int requestCode) {
        // Must add at once!
        mWidgetsWaitingForDialog.add(waitingForResultKey(widgetId, requestCode));
        getTaskActivity().showConfirmationDialog(title, message, requestCode);
    }

    @Override
    public void showCustomDialog(String widgetId, GenericDialog genericDialog, int requestCode) {
        // Must add at once!
        mWidgetsWaitingForDialog.add(waitingForResultKey(widgetId, requestCode));
        getTaskActivity().showCustomDialog(genericDialog);
    }

    /**
     * Forwards a confirmed question dialog to the widget that opened it
     */
    public void questionOk(int requestCode) {
        for (IDashboardWidget widget : mWidgets.values()) {
            String key = waitingForResultKey(widget.getId(), requestCode);
            if (mWidgetsWaitingForDialog.contains(key)) {
                mWidgetsWaitingForDialog.remove(key);
                widget.questionOk(requestCode);
            }
        }
    }

    /**
     * Forwards a dismissed alert dialog to the widget that opened it
     */
    public void alertOk(int requestCode) {
        for (IDashboardWidget widget : mWidgets.values()) {
            String key = waitingForResultKey(widget.getId(), requestCode);
            if (mWidgetsWaitingForDialog.contains(key)) {
                mWidgetsWaitingForDialog.remove(key);
                widget.alertOk(requestCode);
            }
        }
    }

    @Override
    public void counterBatchChanged(String widgetId, int count) {
        // The count is stored on the configuration entry before the host is told, so the host can
        // read the new total; unknown ids do nothing.
        DomainWidget domainWidget = mDomainWidgets.get(widgetId);
        if (domainWidget != null) {
            domainWidget.setBatchCount(count);
            if (mCallback != null) {
                mCallback.onCounterBatchChanged();
            }

        }
    }

    @Override
    public int getContainerHeight() {
        // The scroll view's height is the visible area used to size a full-screen widget.
        return mDashboardScrollView.getHeight();

    }

    @Override
    public void onFullScreenLayout(String widgetId, final OnFullScreenLayoutListener onFullScreenLayoutListener) {
        mCallback.onFullScreenLayout();
        ViewCompat.setNestedScrollingEnabled(mDashboardScrollView, false);
        ViewCompat.setNestedScrollingEnabled(mSwipeRefreshLayout, false);
        ViewCompat.setNestedScrollingEnabled(mWidgetList, false);
        LayoutTransition layoutTransition = new LayoutTransition();

        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // endTransition fires once per animated view; isRunning is false only after the
                // last one, so the transition is cleared and the listener notified just once.
                if (!transition.isRunning()) {
                    mWidgetList.setLayoutTransition(null);
                    if (onFullScreenLayoutListener != null) {
                        onFullScreenLayoutListener.onFullScreenLayoutCompleted();
                    }
                }
            }
        });

        IDashboardWidget widget = mWidgets.get(widgetId);

        final ViewGroup rootView = widget.getRootView();

        mWidgetList.setLayoutTransition(layoutTransition);
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) (rootView).getLayoutParams();

        // The widget fills the viewport minus its own margins, for example height 1600 with top
        // margin 16 and bottom margin 24 gives 1560.
        layoutParams.height = getContainerHeight() - layoutParams.bottomMargin - layoutParams.topMargin;

        rootView.requestLayout();

        rootView.addOnLayoutChangeListener(mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // On each layout pass the scroll position moves to the widget's previous top minus
                // its top margin, so the widget stays aligned with the top of the viewport while
                // it grows.
                mDashboardScrollView.setScrollY(oldTop - layoutParams.topMargin);
            }
        });

        // Manual scrolling is locked so the widget cannot be scrolled away while it fills the
        // screen.
        mDashboardScrollView.setScrollEnabled(false);
        // Remove swipe to refresh at this point:
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onWidgetLayout(String widgetId) {
        mCallback.onWidgetLayout();
        IDashboardWidget widget = mWidgets.get(widgetId);
        ViewGroup rootView = widget.getRootView();

        // This removes the listener stored by the last onFullScreenLayout call, whichever widget
        // that was for.
        rootView.removeOnLayoutChangeListener(mOnLayoutChangeListener);

        LayoutTransition layoutTransition = new LayoutTransition();

        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // As in onFullScreenLayout, the transition is dropped only after all its
                // animations end, so later layout changes are not animated.
                if (!transition.isRunning()) {
                    mWidgetList.setLayoutTransition(null);
                }
            }
        });

        mWidgetList.setLayoutTransition(layoutTransition);

        mDashboardScrollView.setScrollEnabled(true);
        ViewCompat.setNestedScrollingEnabled(mDashboardScrollView, true);
        ViewCompat.setNestedScrollingEnabled(mSwipeRefreshLayout, true);
        ViewCompat.setNestedScrollingEnabled(mWidgetList, true);
        mSwipeRefreshLayout.setEnabled(true);

    }

    @Override
    public void openSelector(DropzoneRecyclerAdapter dropzoneRecyclerAdapter, DropzoneDropListener dropzoneDropListener, int index) {
        if (mCallback != null) {
            mCallback.openSelector(dropzoneRecyclerAdapter, dropzoneDropListener, index);
        }
    }

    @Override
    public View getTabTitleView() {
        return mCallback != null ? mCallback.getTabTitleView(this) : null;
    }

    @Override
    public void scrollToView(View domainWidgetView) {

        // getBottom is relative to the view's parent, so this scrolls the view's bottom edge to
        // the top of the scroll view.
        mDashboardScrollView.smoothScrollTo(0, domainWidgetView.getBottom());

    }

    @Override
    public void scrollToView(View domainWidgetView, IResponseListener listener) {

        // Animates the "scrollY" property to the same target as the other overload, taking 1500
        // ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(mDashboardScrollView, "scrollY", domainWidgetView.getBottom()).setDuration(1500);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator calls onAnimationEnd after a cancel too, so the listener is told done
                // in both cases.
                listener.done();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    @Override
    public void closeSelector() {
        if (mCallback != null) {
            mCallback.closeSelector();
        }
    }

    @Override
    public void addAccountTransactionListWidget(HashMap<String, Object> accountTransactionWidgetArguments, String previousDashboardWidgetId) {
        // Builds a new account-transaction entry that holds the given arguments.
        final DomainWidget domainWidget = new DomainWidget(null, DomainWidget.Type.ACCOUNT_TRANSACTION, accountTransactionWidgetArguments, false, true);

        IDashboardWidget widget = attachWidget(domainWidget);

        // Views are built only when attachWidget actually registered the widget, meaning it passed
        // the visibility checks.
        if (widget != null && mWidgets.containsValue(widget)) {
            final View widgetRootView = widget.onCreateWidgetView(mWidgetList,null);

            if (widgetRootView != null) {
                // Inserts at the index of the entry matching previousDashboardWidgetId, or at 0 if
                // no id matches; the same index is used for the list and the view container.
                int widgetPosition = getDomainWidgetIndex(previousDashboardWidgetId, mDomainWidgetsList);
                mDomainWidgetsList.add(widgetPosition, domainWidget);
                mWidgetList.addView(widgetRootView, widgetPosition);
                final ObjectAnimator animation = ObjectAnimator.ofFloat(widgetRootView, "alpha", 0f, 1f);
                animation.setDuration(2000);
                animation.start();
            }
            // The new widget has no saved state, so it receives a null bundle.
            widget.onFragmentCreated(null);
        }
    }

    @Override
    public void updateAccountTransactionListWidgetArgument(String argumentName, Serializable argumentValue, String widgetId ) {

        // If no entry matches widgetId, getDomainWidgetIndex returns 0 and the argument is set on
        // the first entry.
        int widgetPosition = getDomainWidgetIndex(widgetId, mDomainWidgetsList);
        mDomainWidgetsList.get(widgetPosition).setArgument(argumentName, argumentValue);

    }

    /**
     * Compares ids without regard to case and returns the first match; returns 0 both for a match
     * at 0 and for no match at all.
     */
    protected int getDomainWidgetIndex(String dashboardWidgetId, List<DomainWidget> dashboardWidgetList) {

        for (int i = 0; i < dashboardWidgetList.size(); i++) {
            DomainWidget dashboardWidget = dashboardWidgetList.get(i);
            if (dashboardWidget.getId().equalsIgnoreCase(dashboardWidgetId)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void removeWidget(String widgetId, final boolean permanent) {
        // Only the first entry with an exactly equal id is handled; an unknown id does nothing.
        for (int i = 0; i < mDomainWidgetsList.size(); i++) {
            final DomainWidget domainWidget = mDomainWidgetsList.get(i);
            if (widgetId.equals(domainWidget.getId())) {
                final int widgetPosition = i;
                // The view is looked up through the widget itself, as child positions in
                // mWidgetList need not match mDomainWidgetsList. The index is captured now but only
                // used when the fade ends.
                final IDashboardWidget dashboardWidget = mWidgets.get(widgetId);
                final View view = dashboardWidget != null ? dashboardWidget.getRootView() : null;
                final ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
                // A permanent removal fades out over 1000 ms; otherwise the duration is 0, so the
                // view is removed without a visible fade.
                animation.setDuration(permanent ? 1000 : 0);

                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (permanent) {
                            // The configuration entry is dropped only for a permanent removal, and
                            // mWidgets is never changed, so the widget still gets the lifecycle
                            // calls.
                            mDomainWidgetsList.remove(widgetPosition);
                        }
                        mWidgetList.removeView(view);
                    }
                });
                animation.start();
                break;
            }
        }

    }

    @Override
    public boolean isWidgetInDefaultDomain() {

        // Returns false when the widget list is null or the position is outside the current domain
        // list.
        int domainPosition = getArguments().getInt(TAG_ARGUMENT_DOMAIN_POSITION);
        if (mDomainWidgetsList != null && domainPosition < DashboardDomainService.getDashboardDomains().size()) {
            DashboardDomain dashboardDomain = DashboardDomainService.getDashboardDomains().get(domainPosition);

            return dashboardDomain.isDefaultDomain();
        }

        return false;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Notifies widgets in configured order; a non-null list implies onAttach has run, so
        // mWidgets exists, and entries with no visible widget are skipped.
        if (menuVisible && mDomainWidgetsList != null) {
            for (DomainWidget domainWidget : mDomainWidgetsList) {
                IDashboardWidget dashboardWidget = mWidgets.get(domainWidget.getId());
                if (dashboardWidget != null) {
                    dashboardWidget.onVisible();
                }
            }
        }
    }

    /**
     * All configuration checks in attachWidget read through this single lookup.
     */
    private BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    @Override
    public Fragment getParent() {
        // Returns this fragment itself as the widgets' parent.
        return this;
    }

    /**
     * Must be implemented by the host activity (see the cast in onAttach); it receives the events
     * this fragment cannot handle itself.
     */
    interface Callback {
        void closeSelector();
        void openSelector(DropzoneRecyclerAdapter recyclerAdapter, DropzoneDropListener dropzoneDropListener, int slot);
        void onLoginRequested();
        void onFullScreenLayout();
        void onWidgetLayout();
        void onCounterBatchChanged();
        View getTabTitleView(DomainFragment fragment);
    }
}
