/*
 * Shows the accessibility menu as a RecyclerView list of subheaders and actionable items built
 * from the dashboard domains plus the host's common items. Once attached, it registers for domain
 * and overview change events, loads the overview for counter badges, and loads the app
 * configuration, whose completion triggers building and showing the menu. Disabled widget names
 * from that configuration, bank service configuration checks and the product tabs' web link shape
 * which items appear under each domain subheader. Change events are posted through a Handler and
 * rebuild the menu or reload the overview; onDestroy drops pending posts and unregisters. Item
 * taps either start the item's intent or ask the host Callback to log out.
 */
package dk.daldelia.android.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.model.AccessibilityMenuItem;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.dashboard.service.OnDashboardDomainsChanged;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnOverviewChangedListener;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetActionLogout;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityFragment extends AbstractTaskFragment implements OnDashboardDomainsChanged, OnOverviewChangedListener {

    private RecyclerView mMenuRecyclerView;
    /**
     * Change listeners post their work through this handler onto the looper of the thread that
     * created the fragment; onDestroy removes any posts still pending.
     */
    private Handler mHandler = new Handler();
    private Callback mCallback;
    private static final String DATA_MENUITEMS = AccessibilityFragment.class.getName() + ".DATA_MENUITEMS";
    /**
     * Current view model in display order; the adapter gets an array copy of it each time
     * setupMenu runs.
     */
    private ArrayList<AccessibilityMenuItem> mMenuItems;
    private MenuItemAdapter mMenuItemAdapter;
    private Overview mOverview;
    /**
     * Configuration names of widgets to leave out; stays null until the app configuration call
     * succeeds, and null means nothing is filtered.
     */
    private ArrayList<String> mDisabledWidgets;

    public static AccessibilityFragment newInstance() {
        return new AccessibilityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accessibility_menu_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback; any other host fails here with a
        // ClassCastException.
        mCallback = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the saved state holds a menu list under DATA_MENUITEMS it is kept, and setupMenu
        // then shows it instead of rebuilding.
        if (savedInstanceState != null) {
            mMenuItems = (ArrayList<AccessibilityMenuItem>) savedInstanceState.getSerializable(DATA_MENUITEMS);
        }

        GenericListener.registerListener(this, OnDashboardDomainsChanged.class);
        GenericListener.registerListener(this, OnOverviewChangedListener.class);
        loadOverView();
        this.loadAppConfiguration();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void loadAppConfiguration() {
        // The running flag stops a second configuration request while one is still in flight.
        if (this.isRunning()) {
            return;
        }
        this.running();

        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {
            @Override
            public void success(AppConfigurationModel model) {
                mDisabledWidgets = model.getDisabledWidgets();
            }

            // The menu is built here, after the configuration call finishes, so mDisabledWidgets
            // holds the configuration's value by then whenever success has run.
            @Override
            public void done() {
                super.done();
                AccessibilityFragment.this.stopped();
                setupMenu();
            }
        });
    }

    private void setupMenu() {
        if (mMenuItems == null) {
            mMenuItems = buildViewModel();
        }

        mMenuRecyclerView = (RecyclerView) findViewById(R.id.menu_list);

        // setupMenu runs again on every domain change, so a divider is added only once to avoid
        // stacked dividers.
        if (mMenuRecyclerView.getItemDecorationCount() == 0) {
            mMenuRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        }

        mMenuItemAdapter = new MenuItemAdapter(mMenuItems.toArray(new AccessibilityMenuItem[mMenuItems.size()]));

        mMenuRecyclerView.setAdapter(mMenuItemAdapter);
    }

    /**
     * For each domain with a non-null widget list it adds the tab title as a subheader followed by
     * that domain's items, with the default domain first, then appends the host's common items.
     */
    private ArrayList<AccessibilityMenuItem> buildViewModel() {
        final ArrayList<AccessibilityMenuItem> viewModel = new ArrayList<AccessibilityMenuItem>();

        // Copies the service's list so reordering it does not change the shared list.
        final List<DashboardDomain> myList = new ArrayList<>(DashboardDomainService.getDashboardDomains());
        moveDefaultDomainToStartOfList(myList);

        for (DashboardDomain domain : myList) {
            if (domain != null && domain.getDomainWidgets() != null) {
                viewModel.add(new AccessibilityMenuItem(getResources().getString(domain.getDomainTab().titleResource)));
                addWidgets(viewModel, domain);
            }

        }

        addCommonDomain(viewModel);

        return viewModel;
    }

    /**
     * Adds the products web link first for product tabs, then one entry per action of each
     * remaining widget not named in mDisabledWidgets. EIKA_WEB_LINK widgets in the domain are
     * skipped here because handleEikaProductsDomain adds that link itself.
     */
    private void addWidgets(ArrayList<AccessibilityMenuItem> viewModel, DashboardDomain domain) {
        boolean hasMenuItems = handleEikaProductsDomain(domain, viewModel);
        List<DomainWidget> widgets = domain.getDomainWidgets();
        for (DomainWidget domainWidget : widgets) {
            if (domainWidget.getType() != DomainWidget.Type.EIKA_WEB_LINK) {
                if (mDisabledWidgets == null || !mDisabledWidgets.contains(domainWidget.getType().confName)) {
                    AbstractWidget widget = DashboardConfigurationProvider.getDashboardConfiguration().getWidget(domainWidget);
                    Log.d("AccessibilityFragment", "BuildViewModel/DomainWidget: " + domainWidget.getType());
                    hasMenuItems |= addMenuItem(viewModel, widget);
                }
            }
        }
        //remove the subheader
        if (!hasMenuItems) {
            // The subheader was the last item added before this call and nothing followed it, so
            // removing the last element drops a domain header that has no items under it.
            viewModel.remove(viewModel.size() - 1);
        }
    }

    /**
     * Removing at i and inserting at 0 shifts earlier items right by one, so index i+1 still holds
     * the next unvisited domain. Example: [A, B, C] with B default: at i = 1 it becomes [B, A, C],
     * then i = 2 checks C. With several defaults, the last one ends up first.
     */
    private void moveDefaultDomainToStartOfList(List<DashboardDomain> myList) {
        for (int i = 0; i < myList.size(); i++) {
            DashboardDomain domain = myList.get(i);
            if (domain.isDefaultDomain()) {
                myList.remove(i);
                myList.add(0, domain);
            }
        }
    }

    /**
     * Adds one menu item per non-null action of an included widget and returns true only if at
     * least one was added; a null widget or null action list adds nothing.
     */
    private boolean addMenuItem(ArrayList<AccessibilityMenuItem> viewModel, AbstractWidget widget) {
        boolean added = false;
        if (includeWidget(widget)) {
            List<WidgetAction> actions = widget.getWidgetActions(getContext());

            if (actions != null) {
                for (WidgetAction action : actions) {
                    if (action != null) {
                        viewModel.add(new AccessibilityMenuItem(action));
                        added = true;
                    }
                }
            }
        }
        return added;
    }


    /**
     * For PRODUCTS and PRODUCTS_EIKA_CREDIT tabs, builds an EIKA_WEB_LINK widget and adds its
     * actions directly under the domain subheader; the return value feeds hasMenuItems in
     * addWidgets.
     */
    private boolean handleEikaProductsDomain(DashboardDomain domain, ArrayList<AccessibilityMenuItem> viewModel) {
        domain.getDomainWidgets();
        boolean isProductsPersonalDomain = domain.getDomainTab() == DomainTab.PRODUCTS || domain.getDomainTab() == DomainTab.PRODUCTS_EIKA_CREDIT;
        if (isProductsPersonalDomain) {
            DomainWidget domainWidget = DomainWidget.createWidget(DomainWidget.Type.EIKA_WEB_LINK);
            AbstractWidget widget = DashboardConfigurationProvider.getDashboardConfiguration().getWidget(domainWidget);
            return addMenuItem(viewModel, widget);
        }
        return false;
    }

    @Override
    public void overviewChanged() {
        // Posted through the handler; the overview is reloaded only while a user is logged in.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MobilebankApplication.isLoggedIn()) loadOverView();
            }
        });
    }

    /**
     * Stores the overview for the badge counters and refreshes the list. The adapter can still be
     * null when the overview arrives before setupMenu has run; the first binding then reads
     * mOverview directly.
     */
    protected void loadOverView() {
        OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {
            @Override
            public void success(Overview responseBody) {
                mOverview = responseBody;
                if (mMenuItemAdapter != null) {
                    mMenuItemAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(NetworkError networkError, Overview body) {
                // without an overview the menu simply shows no counters
            }
        });
    }

    private void addCommonDomain(ArrayList<AccessibilityMenuItem> viewModel) {
        viewModel.addAll(mCallback.getCommonMenuItems());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        GenericListener.unregisterListener(this, OnDashboardDomainsChanged.class);
        GenericListener.unregisterListener(this, OnOverviewChangedListener.class);
    }

    /**
     * A domain change always rebuilds the view model, discarding any restored items, before the
     * adapter is replaced.
     */
    @Override
    public void onDashboardDomainsChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMenuItems = buildViewModel();
                setupMenu();
            }
        });
    }

    /**
     * A null widget is excluded. All flags start true, and the checks apply only when both
     * agreement and service configurations exist. Example: with both present but no operational
     * status configuration, isServiceAvailable alone decides; with it present, isWidgetAvailable
     * must also be true.
     */
    private boolean includeWidget(IDashboardWidget widget) {
        if (widget == null) {
            return false;
        }
        boolean agreementAccessConfigAvailable = true;
        boolean serviceConfigAvailable = true;
        boolean widgetServiceAvailable = true;
        if (getBankConfiguration().getAgreementConfiguration() != null && getBankConfiguration().getServiceConfiguration() != null) {
            widgetServiceAvailable = widget.isServiceAvailable(getBankConfiguration().getServiceConfiguration());
            if (getBankConfiguration().getOperationalStatusWidgetConfiguration() != null) {
                serviceConfigAvailable = widgetServiceAvailable && widget.isWidgetAvailable(getBankConfiguration().getOperationalStatusWidgetConfiguration());
            }
        }
        return agreementAccessConfigAvailable && serviceConfigAvailable && widgetServiceAvailable;
    }

    private class MenuItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AccessibilityMenuItem[] menuItems;

        public MenuItemAdapter(AccessibilityMenuItem[] menuItems) {
            this.menuItems = menuItems;
        }

        /**
         * The view type is the ordinal of the item's ItemType, which onCreateViewHolder and
         * onBindViewHolder compare against.
         */
        @Override
        public int getItemViewType(int position) {
            return menuItems[position].getItemType().ordinal();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == AccessibilityMenuItem.ItemType.SUBHEADER.ordinal()) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.menuitem_subheader, parent, false);
                view.setTag("no_divider");
                return new SubheaderViewHolder(view);
            } else if (viewType == AccessibilityMenuItem.ItemType.MENUITEM.ordinal()) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.menuitem, parent, false);
                return new MenuItemViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (AccessibilityMenuItem.ItemType.SUBHEADER.ordinal() == holder.getItemViewType()) {
                onBindSubheaderViewHolder((SubheaderViewHolder) holder, position);
            } else if (AccessibilityMenuItem.ItemType.MENUITEM.ordinal() == holder.getItemViewType()) {
                onBindMenuItemViewHolder((MenuItemViewHolder) holder, position);
            }
        }

        public void onBindSubheaderViewHolder(SubheaderViewHolder menuItemViewHolder, int position) {
            AccessibilityMenuItem menuItem = menuItems[position];
            menuItemViewHolder.label.setText(menuItem.getLabel());
        }

        /**
         * The counter is shown only when an overview is loaded and the item's count is not -1.
         * Example: a count of 3 shows "3"; -1 or no overview hides the badge.
         */
        public void onBindMenuItemViewHolder(MenuItemViewHolder menuItemViewHolder, int position) {
            AccessibilityMenuItem menuItem = menuItems[position];

            menuItemViewHolder.label.setText(menuItem.getLabel());
            if(mOverview == null) {
                menuItemViewHolder.counterBatch.setVisibility(View.GONE);
            }
            else {
                if (menuItem.getOverViewCount(mOverview) != -1) {
                    menuItemViewHolder.counterBatch.setText(Integer.toString(menuItem.getOverViewCount(mOverview)));
                    menuItemViewHolder.counterBatch.setVisibility(View.VISIBLE);
                } else {
                    menuItemViewHolder.counterBatch.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return menuItems == null ? 0 : menuItems.length;
        }

        private class MenuItemViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            TextView counterBatch;

            MenuItemViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.menuItemLabel);
                counterBatch = (TextView) itemView.findViewById(R.id.counterBatch);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION is returned while the item is being removed or the list is
                        // not laid out yet, so the tap is ignored then.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        AccessibilityMenuItem selectedItem = menuItems[position];

                        // Logout is checked first because its action carries no intent; other
                        // items start their intent when it is not null.
                        if (selectedItem.getWidgetAction() instanceof WidgetActionLogout) {
                            mCallback.onLogoutRequestedWithRestart();
                        } else if (selectedItem.getAction() != null) {
                            startActivity(selectedItem.getAction());
                        }

                    }
                });
            }
        }

        private class SubheaderViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            SubheaderViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.subheaderLabel);
            }
        }
    }

    /**
     * Implemented by the host activity, cast in onAttach; it provides the shared menu tail and
     * performs logout with restart.
     */
    interface Callback {
        void onLogoutRequestedWithRestart();

        List<AccessibilityMenuItem> getCommonMenuItems();
    }
}
