/*
 * Shows trade orders split into an active group and a completed group, filled from TradeService
 * and refreshed by a swipe gesture. onActivityCreated wires the list and the swipe listener, then
 * builds an adapter through loadData only when none exists yet, so an adapter the fragment already
 * holds is reused. loadData replaces the adapter with two empty groups, and getOrders marks both
 * groups as loading, disables swipe and requests the orders. setOrders fills the groups on
 * success, and the done callback clears loading and re-enables swipe. Tapping a row opens the
 * details of that row's order.
 */
package dk.daldelia.android.investment.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeOrders;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends AbstractTaskFragment {

    /**
     * Keys that address the two adapter groups; the same key must be used in addGroup, loading,
     * done and addData for one group.
     */
    private static final String GROUP_ACTIVE = "GROUP_ACTIVE";
    private static final String GROUP_COMPLETED = "GROUP_COMPLETED";

    /**
     * Replaced on every loadData call, so any view showing it must be given the new instance
     * through setAdapter.
     */
    private TradeOrderAdapter mTradeOrderAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.orders_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        final ListView listView = (ListView) findViewById(R.id.investment_orders_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is resolved against the adapter held at tap time, and the wrapped
                // TradeOrderListItem is what the details screen receives.
                TradeOrderAdapter.TradeOrderAdapterListItem item = mTradeOrderAdapter.getItem(position);
                startActivity(OrderDetailsActivity.getLauncherIntent(getContext(), item.getTradeOrderListItem()));
            }
        });

        this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.investement_swipe_to_refesh);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadData creates a new adapter and forces a reload, so the list must then be
                // pointed at that new instance; the old adapter would keep showing the previous
                // rows.
                OrdersFragment.this.loadData(true);
                listView.setAdapter(OrdersFragment.this.mTradeOrderAdapter);
                // The pull spinner is hidden at once, and progress is tracked by the groups'
                // loading state instead.
                OrdersFragment.this.mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        if (this.mTradeOrderAdapter == null) {
            loadData(false);
        }
        listView.setAdapter(this.mTradeOrderAdapter);

        // Swipe stays disabled while a request started above is still running; the done callback
        // enables it again.
        mSwipeRefreshLayout.setEnabled(!this.mTradeOrderAdapter.isLoading());
    }

    private void loadData(boolean forceReload) {
        this.mTradeOrderAdapter = new TradeOrderAdapter();
        this.mTradeOrderAdapter.addGroup(GROUP_ACTIVE, new TradeOrderAdapterGroup(getString(R.string.investment_activeorders_header), getString(R.string.investment_trade_orders_active_empty_label)));
        this.mTradeOrderAdapter.addGroup(GROUP_COMPLETED, new TradeOrderAdapterGroup(getString(R.string.investment_todaytradehistory_header), getString(R.string.investment_trade_orders_completed_empty_label)));

        getOrders(forceReload);
    }

    private void getOrders(boolean forceReload) {
        // Prevents a second request from starting while this adapter is already waiting for one.
        if (mTradeOrderAdapter.isLoading()) {
            return;
        }

        mSwipeRefreshLayout.setEnabled(false);
        this.mTradeOrderAdapter.loading(GROUP_COMPLETED);
        this.mTradeOrderAdapter.loading(GROUP_ACTIVE);
        // forceReload is passed to the service unchanged: false on first display, true from a
        // swipe.
        TradeService.getOrders(new AbstractResponseListener<TradeOrders>(this) {
            @Override
            public void success(TradeOrders tradeOrders) {
                setOrders(tradeOrders);
            }

            @Override
            public void done() {
                // Clears the loading state of both groups and re-enables swipe once the request
                // ends.
                mTradeOrderAdapter.done(GROUP_COMPLETED);
                mTradeOrderAdapter.done(GROUP_ACTIVE);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }, forceReload);
    }

    private void setOrders(TradeOrders tradeOrders) {
        // A null response leaves both groups without data.
        if (tradeOrders == null) {
            return;
        }

        // An active array that is null or empty adds nothing to its group.
        if (tradeOrders.getActive() != null && tradeOrders.getActive().length > 0) {
            this.mTradeOrderAdapter.addData(GROUP_ACTIVE, getOrdersAsListItems(tradeOrders.getActive(), false));
        }
        if (tradeOrders.getCompleted() != null && tradeOrders.getCompleted().length > 0) {
            this.mTradeOrderAdapter.addData(GROUP_COMPLETED, getOrdersAsListItems(tradeOrders.getCompleted(), true));
        }
    }

    private List<TradeOrderAdapter.TradeOrderAdapterListItem> getOrdersAsListItems(TradeOrderListItem[] tradeOrderList, boolean completed) {
        List<TradeOrderAdapter.TradeOrderAdapterListItem> orderItemList = new ArrayList<TradeOrderAdapter.TradeOrderAdapterListItem>();

        for (TradeOrderListItem tradeOrder : tradeOrderList) {
            // Changes the response objects in place, marking each one with the group it came from
            // before it is wrapped for the adapter.
            tradeOrder.setCompleted(completed);
            orderItemList.add(new TradeOrderAdapter.TradeOrderAdapterListItem(tradeOrder));
        }

        return orderItemList;
    }
}
