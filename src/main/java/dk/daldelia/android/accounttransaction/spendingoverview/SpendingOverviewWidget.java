/*
 * Shows spending-overview charts in a swipeable pager on the dashboard, choosing between chart,
 * empty, no-accounts and disabled layouts. onWidgetCreated wires the adapter, restores saved
 * accounts, overview and page index, then calls initializeWidget. When nothing is cached and the
 * feature is enabled, the widget downloads the available accounts first. If any accounts are found
 * it downloads the overview, turns it into chart data and calls refreshViews, which applies one
 * VisibilityState. Refresh, reset and category-change notifications clear the cached accounts and
 * charts and reload with a hard refresh. Chart clicks and the view-all action open
 * SpendingOverviewActivity, whose cancelled result sends back the page to show.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class SpendingOverviewWidget extends AbstractWidget implements SpendingOverviewChartAdapter.Callback, SpendingOverviewService.Callback {

    /**
     * Saved-state keys are prefixed with the class name so they stay distinct from other keys in
     * the same widget bundle.
     */
    private static final String DATA_SPENDINGOVERVIEW = SpendingOverviewWidget.class.getName() + ".DATA_SPENDINGOVERVIEW";
    private static final String DATA_AVAILABLE_ACCOUNTS = SpendingOverviewWidget.class.getName() + ".DATA_AVAILABLE_ACCOUNTS";
    private static final String DATA_CURRENT_ITEM = SpendingOverviewWidget.class.getName() + ".DATA_CURRENT_ITEM";
    /**
     * Sentinel for "no page chosen"; refreshViews and getCorrectPerspectivePosition use page 1 in
     * that case.
     */
    private static final int PAGER_INDEX_NOT_SET = -1;

    private SpendingOverviewChartViewPager mViewPager;
    private View mHideButton;
    private View mEmptyView;
    private View mEmptyAvailableAccountsView;

    /**
     * Raw overview, kept so it can be saved in the state bundle and handed to
     * SpendingOverviewActivity; onRefresh does not clear it.
     */
    private SpendingOverview mSpendingOverviewData;
    /**
     * Null until the accounts download succeeds or saved state restores it; null here together
     * with null mChartData makes initializeWidget download.
     */
    private Account[] mAvailableAccountsData;

    private SpendingOverviewChartAdapter mAdapter;
    /**
     * Derived from mSpendingOverviewData through SpendingOverviewChartDataUtility; it is never
     * saved, only rebuilt.
     */
    private ChartData[] mChartData;

    /**
     * Page to reopen, set from saved state, from the activity result or when the list is opened.
     */
    private int mSelectedPagerIndex = PAGER_INDEX_NOT_SET;

    public SpendingOverviewWidget(String id, boolean userOrder, Map<String, Object> options) {
        super(id, userOrder, options);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer container) {
        super.onAttached(container);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.spending_overview_widget, parent, false);
        mViewPager = (SpendingOverviewChartViewPager) view.findViewById(R.id.spending_overview_widget_chartPager);
        mHideButton = view.findViewById(R.id.spending_overview_widget_show_button);
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmptyAvailableAccountsView = view.findViewById(R.id.spending_overview_no_available_accounts);
        return view;
    }

    @Override
    public void onWidgetCreated(Bundle savedState) {
        super.onWidgetCreated(savedState);

        // The adapter and pager are set up before state is restored, because the initializeWidget
        // call at the end may reach refreshViews, which feeds mChartData into mAdapter.
        mAdapter = new SpendingOverviewChartAdapter(getTaskActivity(), 0, mViewPager, this);
        mViewPager.init();
        mViewPager.setAdapter(mAdapter);
        // Paired with the unregister call in onDestroy; notifications arrive in onCategoryChanged
        // and trigger a full reload.
        SpendingOverviewService.registerCategoryChanged(this);

        if (savedState != null) {
            Account[] account = (Account[]) savedState.getSerializable(DATA_AVAILABLE_ACCOUNTS);
            if(account != null) {
                mAvailableAccountsData = account;
            }

            SpendingOverview overview = (SpendingOverview) savedState.getSerializable(DATA_SPENDINGOVERVIEW);
            if (overview != null) {
                mSpendingOverviewData = overview;
                // Chart data is rebuilt from the restored overview, so mChartData is non-null and
                // initializeWidget skips the download.
                mChartData = SpendingOverviewChartDataUtility.createChartData(overview, getResources());
            }

            // Defaults to the sentinel when the key is absent, leaving mSelectedPagerIndex
            // unchanged.
            int currentItem = savedState.getInt(DATA_CURRENT_ITEM, PAGER_INDEX_NOT_SET);
            if(currentItem != PAGER_INDEX_NOT_SET) {
                mSelectedPagerIndex = currentItem;
            }
        }

        mHideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the re-enable choice in the session, shows the toolbar layout, then
                // reloads or redraws through initializeWidget.
                AbstractService.getSessionHandler().setUserEnabledSpendingOverview(true);
                setVisibilities(VisibilityState.SHOW_TOOLBAR);
                initializeWidget(false);
            }
        });

        initializeWidget(false);
    }

    /**
     * Initializes the spendingoverview widget. If there is no cached data, and the user has enabled spendingoverview
     * the data is retrieved from the server. Otherwise the data is filled into the viewpager using {@link #refreshViews()}
     */
    private void initializeWidget(boolean hardRefresh) {
        boolean isAccountTransactionSpendingOverview = AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled();

        // Example: after onRefresh both fields are null, so with the feature enabled it downloads.
        // If accounts loaded but the overview did not, mChartData is null while accounts are set,
        // so refreshViews shows the empty view instead of downloading again.
        if(mChartData == null && mAvailableAccountsData == null && isAccountTransactionSpendingOverview) {
            downloadAvailableSpendingOverviewAccounts(hardRefresh);
        } else {
            refreshViews();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outBundle) {
        super.onSaveWidgetInstanceState(outBundle);
        // The pager is null if onCreateView never ran, so the page index is only saved when a view
        // exists.
        if(mViewPager != null) {
            outBundle.putInt(DATA_CURRENT_ITEM, mViewPager.getCurrentItem());
        }

        // Null values are stored too; onWidgetCreated ignores null entries on restore.
        outBundle.putSerializable(DATA_SPENDINGOVERVIEW, mSpendingOverviewData);
        outBundle.putSerializable(DATA_AVAILABLE_ACCOUNTS, mAvailableAccountsData);
    }

    @Override
    public void onRefresh() {
        // Both fields are cleared so initializeWidget passes its download condition, and
        // hardRefresh is passed on to the service.
        mChartData = null;
        mAvailableAccountsData = null;
        initializeWidget(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpendingOverviewService.unregisterCategoryChanged(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_SPENDINGOVERVIEW pairs with showSpendingOverviewList. Only a cancelled
        // result carries the page the user last viewed back to the widget.
        if (requestCode == SpendingOverviewActivity.REQUEST_CODE_SPENDINGOVERVIEW && resultCode == Activity.RESULT_CANCELED) {
            if (data == null) {
                return;
            }
            // A missing extra falls back to page 1, the same default refreshViews uses. Passing
            // false to setCurrentItem jumps straight to the page without scrolling.
            mSelectedPagerIndex = data.getIntExtra(SpendingOverviewActivity.DATA_PERSPECTIVE_INDEX, 1);
            mViewPager.setCurrentItem(mSelectedPagerIndex, false);
            if (mViewPager.getAdapter().getCount() > 0) {
                mViewPager.doFakeDrag();
            }
        }
    }

    /**
     * Downloads which accounts are available.
     * When done, downloadSpendingOverview is invoked unless there are no available accounts,
     * in which case the widget goes into its 'no available accounts' state.
     */
    private void downloadAvailableSpendingOverviewAccounts(final boolean hardRefresh) {
        // The isRunning guard stops overlapping loads; the second listener argument is a retry
        // click handler that reloads with hardRefresh true.
        if (isRunning()) return;
        running();

        SpendingOverviewService.getSpendingOverviewAvailableAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAvailableSpendingOverviewAccounts(true);
            }
        }) {
            @Override
            public void success(AccountsResponse accountsResponse) {
                mAvailableAccountsData = accountsResponse.getAccounts();
            }

            @Override
            public void done() {
                // The running state is cleared before chaining, because downloadSpendingOverview
                // returns at once while isRunning is true. When hasNoAvailableAccounts returns
                // true, it has already switched to the no-accounts layout.
                SpendingOverviewWidget.this.done();
                if(!hasNoAvailableAccounts()) {
                    downloadSpendingOverview(hardRefresh);
                }
            }
        });
    }

    /**
     * Fetches the default-interval overview and forwards hardRefresh to the service. On success it
     * stores the raw overview and its chart data and redraws through refreshViews.
     */
    private void downloadSpendingOverview(final boolean hardRefresh) {
        if (isRunning()) return;
        running();

        SpendingOverviewService.getSpendingOverviewDefaultInterval(new WidgetResponseListener<SpendingOverview>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSpendingOverview(true);
            }
        }) {
            @Override
            public void success(SpendingOverview spendingOverviewResponse) {
                mSpendingOverviewData = spendingOverviewResponse;
                mChartData = SpendingOverviewChartDataUtility.createChartData(spendingOverviewResponse, SpendingOverviewWidget.this.getResources());
                refreshViews();
            }

            @Override
            public void done() {
                SpendingOverviewWidget.this.done();
            }

        }, hardRefresh);
    }

    /**
     * Utility method, which checks if the available accounts (fetched by {@link SpendingOverviewService#getSpendingOverviewAvailableAccounts}
     * is available and if it contains any elements. If no available accounts exist, the widget is supplied with the appropiate messages.
     * @return true if there are no available accounts, false if there are any available accounts for using the spendingoverview.
     */
    private boolean hasNoAvailableAccounts() {
        // Only a non-null, empty list counts as "no accounts"; a null result returns false and
        // leaves the visibilities untouched.
        ArrayList<Account> array = SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData);
        if (array != null && array.size() == 0) {
            setVisibilities(VisibilityState.NO_AVAILABLE_ACCOUNTS_ENABLED);
            return true;
        }
        return false;
    }

    private void refreshViews() {
        // The checks run in priority order: feature disabled, then no accounts, then no chart
        // data, then the chart itself.
        boolean spendingOverviewEnabled = AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled();

        if(!spendingOverviewEnabled) {
            expand();
            setVisibilities(VisibilityState.SPENDINGOVERVIEW_DISABLED);
        } else if(hasNoAvailableAccounts()) {
            setVisibilities(VisibilityState.NO_AVAILABLE_ACCOUNTS_ENABLED);
        } else if (mChartData == null) {
            setVisibilities(VisibilityState.EMPTY_VIEW_ENABLED);
        } else {
            setVisibilities(VisibilityState.DISPLAY_CHART);
            mAdapter.setItems(mChartData);
            // Uses page 1 when no page has been chosen yet.
            mViewPager.setCurrentItem(mSelectedPagerIndex == PAGER_INDEX_NOT_SET ? 1 : mSelectedPagerIndex, false);
        }
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.spending_overview_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.spending_widget_view_all_action) {
                    showSpendingOverviewList();
                    return true;
                } else if (item.getItemId() == R.id.spending_widget_showHide) {
                    hideChart();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Falls back to page 1 while no overview is loaded, matching the default in refreshViews.
     */
    private int getCorrectPerspectivePosition() {
        if (mSpendingOverviewData == null) return 1;
        return mViewPager.getCurrentItem();
    }

    private void hideChart() {
        expand();
        // Stores the hide choice in the session; SPENDINGOVERVIEW_DISABLED then leaves only the
        // button bound to mHideButton visible, and its click undoes this.
        AbstractService.getSessionHandler().setUserEnabledSpendingOverview(false);
        setVisibilities(VisibilityState.SPENDINGOVERVIEW_DISABLED);
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.spendingoverview_header_label;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration service) {
        return service.isSpendingOverview();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel services) {
        return services.isSpendingOverview();
    }

    @Override
    public void chartClicked() {
        showSpendingOverviewList();
    }

    @Override
    public void onCategoryChanged() {
        // A category change reloads the widget through the same path as a reset.
        onReset();
    }

    @Override
    public void onReset() {
        // The refresh is posted through mHandler instead of being run directly, so it executes
        // later on that handler's thread rather than inside the caller.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    private void showSpendingOverviewList() {
        mSelectedPagerIndex = getCorrectPerspectivePosition();
        // The chosen page and the current overview go to the activity; the page comes back through
        // onActivityResult on cancel.
        Intent overviewIntent = SpendingOverviewActivity.getLauncherIntent(getTaskActivity(), mSelectedPagerIndex, mSpendingOverviewData);
        startActivityForResult(SpendingOverviewActivity.REQUEST_CODE_SPENDINGOVERVIEW, overviewIntent);
    }

    /**
     * Sets the correct views to be visible according to the related {@link dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewWidget.VisibilityState}
     *
     * @param state The Visibility state currently active.
     */
    private void setVisibilities(VisibilityState state) {
        // Each view takes its value from the matching column of the given state.
        mEmptyAvailableAccountsView.setVisibility(state.getmEmptyAvailableAccountsView());
        mHideButton.setVisibility(state.getmHideButtonVisibility());
        mEmptyView.setVisibility(state.getmEmptyViewVisibility());
        mViewPager.setVisibility(state.getmViewPagerVisibility());
        getWidgetToolbar().setVisibility(state.getmToolbarVisibility());
        getWidgetHeader().setVisibility(state.getWidgetHeaderVisibility());
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // The dashboard action opens the activity through the launcher overload that takes only a
        // context, so no page or overview data is passed.
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return SpendingOverviewActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });

        return actions;
    }

    /**
     * Enum, which defines all possible visibility states of the spendingoverview widget.
     */
    public enum VisibilityState {
        SPENDINGOVERVIEW_DISABLED(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE),
        NO_AVAILABLE_ACCOUNTS_ENABLED(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
        EMPTY_VIEW_ENABLED(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
        DISPLAY_CHART(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
        HIDE_CHART(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE),
        SHOW_TOOLBAR(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);

        private int mViewPagerVisibility;
        private int mEmptyViewVisibility;
        private int mHideButtonVisibility;
        private int mToolbarVisibility;
        private int mEmptyAvailableAccountsView;
        private int mWidgetHeaderVisibility;

        VisibilityState(int _viewPagerVisibility, int _emptyViewVisibility, int _hideButtonVisibility, int _toolbarVisibility, int _emptyAvailableAccountsView, int _widgetHeaderVisibility) {
            mViewPagerVisibility = _viewPagerVisibility;
            mEmptyViewVisibility = _emptyViewVisibility;
            mHideButtonVisibility = _hideButtonVisibility;
            mToolbarVisibility = _toolbarVisibility;
            mEmptyAvailableAccountsView = _emptyAvailableAccountsView;
            mWidgetHeaderVisibility = _widgetHeaderVisibility;
        }

        public int getmViewPagerVisibility() {
            return mViewPagerVisibility;
        }

        public int getmEmptyViewVisibility() {
            return mEmptyViewVisibility;
        }

        public int getmHideButtonVisibility() {
            return mHideButtonVisibility;
        }

        public int getmToolbarVisibility() {
            return mToolbarVisibility;
        }

        public int getmEmptyAvailableAccountsView() {
            return mEmptyAvailableAccountsView;
        }

        public int getWidgetHeaderVisibility() {
            return mWidgetHeaderVisibility;
        }
    }

}
