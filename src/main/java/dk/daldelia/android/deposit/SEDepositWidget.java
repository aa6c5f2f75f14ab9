/*
 * Shows the user's deposits as a dashboard widget list and opens a detail screen when a row is
 * tapped. On creation it binds the list and empty views, then reuses deposits restored from saved
 * state or fetches them through DepositService. Each finished load, and each switch between widget
 * and full-screen layout, goes through onDepositsLoaded, which shows either the empty view or a
 * list of at most four rows. The mDeposits array is the shared state: it is saved to the Bundle,
 * rendered, and searched when a row is tapped. The running() and done() calls keep a second fetch
 * from starting while one is in flight.
 */
package dk.daldelia.android.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.deposit.model.DepositsResponse;
import dk.daldelia.android.deposit.service.DepositService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.AbstractListItemOneRowModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterOneRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides the widget information, description and action target.
 */
public class SEDepositWidget extends AbstractWidget implements WidgetListRecyclerAdapterOneRow.Callback {

    /**
     * Limits only how many rows the widget shows. The full array still goes to the detail screen,
     * so with 6 deposits rows 0 to 3 are shown but all 6 are passed on.
     */
    private static final int DEPOSIT_MAX_LIST_SIZE = 4;
    /**
     * The Bundle key is prefixed with the class name so it cannot collide with keys the base class
     * saves into the same Bundle.
     */
    private static final String DATA_DEPOSITS = SEDepositWidget.class.getName() + ".DATA_DEPOSITS";

    private WidgetListRecyclerAdapterOneRow mWidgetListRecyclerAdapterOneRow;
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    /**
     * Null means no deposits have been loaded or restored yet, and that is what makes
     * onWidgetCreated start a fetch.
     */
    private DepositListItem[] mDeposits;

    /**
     * Constructor to create an instance of the deposits widget.
     *
     * @param instanceName          The instance name of the deposits widget to use.
     * @param fullScreenSupported   if full screen is supported or not.
     * @param widgetInitializeModel The initialization object which contains additional configuration data.
     */
    public SEDepositWidget(String instanceName, boolean fullScreenSupported, Map<String, Object> widgetInitializeModel) {
        super(instanceName, fullScreenSupported, widgetInitializeModel);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer widgetContainer) {
        super.onAttached(widgetContainer);
    }

    @Override
    protected View onCreateView(ViewGroup viewGroup, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.deposit_widget_list_se, getWidgetContainerView(), false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // Both views must be looked up before onDepositsLoaded can run, because that method
        // toggles their visibility.
        mRecyclerView = (RecyclerView) findViewById(R.id.depositListWidgetRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerListItemDecoration.VERTICAL_LIST));
        mEmptyView = findViewById(R.id.empty);

        // After a restore the saved array is reused, so the service is not called again.
        if (savedInstanceState != null) {
            mDeposits = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_DEPOSITS), DepositListItem.class);
        }

        if (mDeposits != null) {
            onDepositsLoaded();
        } else {
            loadDeposits();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);
        // The stored value is null if no load had finished yet, and a later restore then falls
        // through to loadDeposits.
        savedInstanceState.putSerializable(DATA_DEPOSITS, mDeposits);
    }

    /**
     * Rebuilds the list from mDeposits and creates a new adapter on every call. A null or empty
     * array shows only the empty view.
     */
    private void onDepositsLoaded() {
        if (mDeposits == null || mDeposits.length < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // count stops the copy at DEPOSIT_MAX_LIST_SIZE. With 6 items, items 0 to 3 are added
            // and the loop breaks when count reaches 4.
            int count = 0;
            List<AbstractListItemOneRowModel<?>> depositListItems = new ArrayList<>();
            for (DepositListItem item : mDeposits) {
                if (count < DEPOSIT_MAX_LIST_SIZE) {
                    depositListItems.add(DepositWidgetListItem.createDepositWidgetListItem(item));
                } else {
                    break;
                }
                count++;
            }
            mRecyclerView.setAdapter(mWidgetListRecyclerAdapterOneRow = new WidgetListRecyclerAdapterOneRow(depositListItems, this));
        }
    }

    @Override
    protected void onFullScreenLayout() {
        // Full-screen and widget layouts both render from the same in-memory array, so switching
        // layout does not refetch.
        onDepositsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onDepositsLoaded();
    }

    private void loadDeposits() {
        // The guard drops a second request, for example a retry tapped while a fetch is still
        // pending. running() must come before the call so that the guard holds.
        if (isRunning()) return;
        running();
        DepositService.getDeposits(new WidgetResponseListener<DepositsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry click listener given to the response listener simply restarts this
                // same load.
                loadDeposits();
            }
        }) {
            @Override
            public void success(DepositsResponse response) {
                // A null response keeps whatever mDeposits already held. The view is still
                // refreshed, which shows the empty view if nothing was ever loaded.
                if (response != null) {
                    mDeposits = response.getDepositlist();
                }
                onDepositsLoaded();
            }

            @Override
            public void done() {
                super.done();
                // This pairs with running() above. Without it isRunning would stay set and every
                // later load or retry would return at once.
                SEDepositWidget.this.done();
            }
        });
    }

    @Override
    public <T extends AbstractListItemOneRowModel<?>> void onItemSelected(T item, int position) {
        // The tapped row carries its DepositListItem as domainModel, which maps it back to a
        // position in the full array. The detail screen gets every deposit plus that index, not
        // just the visible rows.
        int index = getIndexOfItem(mDeposits, (DepositListItem) item.domainModel);
        startActivity(DepositContentActivity.getLauncherIntent(getContext(), new ArrayList<>(Arrays.asList(mDeposits)), index));
    }

    /**
     * A linear search using equals. If nothing matches it returns 0, so the detail screen opens on
     * the first deposit.
     */
    private int getIndexOfItem(DepositListItem[] array, DepositListItem item) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(item)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        // One string resource serves both the widget title and the label of the widget action.
        return R.string.custody_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The service is offered only when the configuration reports custody.
        return serviceConfiguration.isCustody();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isDeposit();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // The single action opens the full deposits screen and is labelled with the widget title.
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return DepositsActivity.getLauncherIntent(context);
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

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected boolean hasFooterToolbar() {
        // No footer toolbar is shown, which matches the zero menu resource and null listener
        // returned above.
        return false;
    }

    /**
     * Row model that keeps the source DepositListItem as its domain model, so onItemSelected can
     * find it again in mDeposits.
     */
    private static class DepositWidgetListItem extends AbstractListItemOneRowModel<DepositListItem> implements Serializable {
        public DepositWidgetListItem(CharSequence primaryLabel, CharSequence secondaryLabel, DepositListItem domainModel) {
            super(primaryLabel, secondaryLabel, domainModel);
        }

        public static DepositWidgetListItem createDepositWidgetListItem(DepositListItem domainModel) {
            // The primary line is the deposit label in bold, and the secondary line is the item's
            // secondary label unchanged.
            StyledText styledText = new StyledText(domainModel.getLabel()).makeBold();
            return new DepositWidgetListItem(styledText, domainModel.getSecondaryLabel(), domainModel);
        }

    }

}
