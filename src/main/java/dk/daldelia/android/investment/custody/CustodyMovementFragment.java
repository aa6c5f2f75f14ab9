/*
 * Lists the open orders and the transaction history of one custody, as two groups in a single
 * TradeOrderAdapter. The list has pull-to-refresh and a load-more footer that pages the history.
 * onActivityCreated reads the custody, wires up the views and, via loadData, builds a fresh
 * adapter and starts both requests. Each request marks its group (or the footer) as loading and
 * clears that flag in done, and adjustSwipeLayout runs after each change. mHistoryStart is the
 * paging offset, shared by the first load, the refresh and the footer. Tapping an order opens
 * order details, and tapping a transaction of any type but OTHER opens movement details.
 */
package dk.daldelia.android.investment.custody;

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
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.trade.OrderDetailsActivity;
import dk.daldelia.android.investment.trade.TradeOrderAdapter;
import dk.daldelia.android.investment.trade.TradeOrderAdapterGroup;
import dk.daldelia.android.investment.ui.LoadMoreFooterViewController;

import java.util.ArrayList;
import java.util.List;

public class CustodyMovementFragment extends AbstractTaskFragment {

    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementFragment.class.getName()
            + "TAG_INVESTMENT_CUSTODY_SELECTED";
    /**
     * Rows per history request. A page shorter than this means the history has no more rows.
     */
    private static final int HISTORY_PAGE_SIZE = 5;

    private LoadMoreFooterViewController mLoadMoreFooterView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListViewOrdersAndTransactions;
    private TradeOrderAdapter mTradesAdapter;
    private CustodyDetailsModel mSelectedCustody;
    /**
     * Offset of the next history page. After each non-empty page it moves past the requested rows:
     * 0, 5, 10.
     */
    private int mHistoryStart = 0;

    static CustodyMovementFragment newInstance(CustodyDetailsModel custody) {
        CustodyMovementFragment fragment = new CustodyMovementFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custody_movement_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        mSelectedCustody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);

        // Without a custody, nothing is set up: the list gets no adapter and no footer.
        if (mSelectedCustody == null) {
            return;
        }

        setCustodyDetails();

        setupListView();

        setupRefreshView();

        setupLoadMoreView(savedInstanceState);

        // The adapter is null on a new instance, which then loads rows from offset 0 (0 to 4). If
        // the instance keeps its adapter from an earlier view, that adapter is reattached without
        // a new request.
        if (mTradesAdapter == null) {
            loadData(false, mHistoryStart, HISTORY_PAGE_SIZE);
        }

        mListViewOrdersAndTransactions.setAdapter(mTradesAdapter);
        // The footer is added as non-selectable, so it acts only through its own button.
        mListViewOrdersAndTransactions.addFooterView(mLoadMoreFooterView.getLoadmoreView(), null, false);
    }

    /**
     * The controller is created once and kept with the fragment. Passing savedInstanceState lets
     * it restore the state it wrote in onSaveInstanceState.
     */
    private void setupLoadMoreView(Bundle savedInstanceState) {
        if (mLoadMoreFooterView == null) {
            mLoadMoreFooterView = new LoadMoreFooterViewController();
        }
        mLoadMoreFooterView.onCreateView(mListViewOrdersAndTransactions, new LoadMoreFooterViewController.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // mHistoryStart is read when the button is pressed, so each press asks for the
                // page after the last one loaded.
                loadMoreCustodyMovements(mHistoryStart, HISTORY_PAGE_SIZE, false);
            }
        }, savedInstanceState);
        mLoadMoreFooterView.setButtonLabel(getString(R.string.investment_movements_loadmore));
        mLoadMoreFooterView.setLoadLoadingLable(getString(R.string.app_loading_label));
    }

    private void setupRefreshView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.investement_swipe_to_refesh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload everything that has been loaded so far
                loadData(true, 0, Math.max(mHistoryStart, HISTORY_PAGE_SIZE));
                // loadData replaced mTradesAdapter, so the list must be pointed at the new
                // adapter. Example: after pages at 0 and 5, mHistoryStart is 10, so the refresh
                // asks for 10 rows from 0, which sets the offset back to 10. Before any page it
                // asks for max(0, 5) = 5 rows.
                mListViewOrdersAndTransactions.setAdapter(mTradesAdapter);
                // The footer returns to its initial state. The swipe spinner is stopped at once,
                // and progress is shown by the adapter's group loading state instead.
                mLoadMoreFooterView.setState(LoadMoreFooterViewController.State.INITIAL);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        adjustSwipeLayout();
    }

    private void setupListView() {
        mListViewOrdersAndTransactions = (ListView) findViewById(R.id.investment_custody_movement_list);
        mListViewOrdersAndTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TradeOrderAdapter.TradeOrderAdapterListItem item = mTradesAdapter.getItem(position);

                if (item.getType() == TradeOrderAdapter.TradeOrderAdapterListItem.TYPE_ORDER) {
                    startActivity(OrderDetailsActivity.getLauncherIntent(getContext(), item.getTradeOrderListItem()));
                } else if (item.getType() == TradeOrderAdapter.TradeOrderAdapterListItem.TYPE_CUSTODY_TRANSACTION) {
                    // Transactions of type OTHER have no details screen, so tapping them does
                    // nothing.
                    if (!CustodyTransaction.TransactionType.OTHER.equals(item.getCustodyTransaction().getTransactionType())) {
                        startActivity(CustodyMovementDetailsActivity.getLauncherIntent(getContext(), mSelectedCustody, item.getCustodyTransaction()));
                    }
                }
            }
        });
    }

    /**
     * Refresh also stays disabled until both the adapter and the footer controller exist.
     */
    private void adjustSwipeLayout() {
        // Pull to refresh is only allowed while nothing is loading
        mSwipeRefreshLayout.setEnabled(mTradesAdapter != null && !mTradesAdapter.isLoading() &&
                (mLoadMoreFooterView != null && !mLoadMoreFooterView.isLoading()));
    }

    /**
     * Drops the current adapter and creates a new one with both groups registered before any
     * request starts. This gives the callbacks a group to report into. start and itemCount apply
     * only to the history request.
     */
    private void loadData(boolean force, int start, int itemCount) {
        mTradesAdapter = new TradeOrderAdapter();
        mTradesAdapter.addGroup(AdapterGroups.GROUP_OPEN_ORDERS.name(),
                new TradeOrderAdapterGroup(getString(AdapterGroups.GROUP_OPEN_ORDERS.headerResource),
                        getString(AdapterGroups.GROUP_OPEN_ORDERS.emptyLabelResource)));
        mTradesAdapter.addGroup(AdapterGroups.GROUP_HISTORY.name(),
                new TradeOrderAdapterGroup(getString(AdapterGroups.GROUP_HISTORY.headerResource),
                        getString(AdapterGroups.GROUP_HISTORY.emptyLabelResource)));

        loadOrders(force);
        loadCustodyMovements(start, itemCount, force);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The footer writes its own state into the same bundle, so that setupLoadMoreView can
        // restore it.
        if (mLoadMoreFooterView != null) {
            mLoadMoreFooterView.onSaveInstanceState(outState);
        }
    }

    /**
     * The group's loading flag keeps a second open-orders request from starting on the same
     * adapter while one is pending. done clears the flag and re-checks the swipe layout.
     */
    private void loadOrders(final boolean force) {
        // Loading order data..
        if (mTradesAdapter.isLoading(AdapterGroups.GROUP_OPEN_ORDERS.name())) {
            return;
        }
        mTradesAdapter.loading(AdapterGroups.GROUP_OPEN_ORDERS.name());
        adjustSwipeLayout();
        TradeService.getOpenOrders(new AbstractResponseListener<TradeOrderListItem[]>(this) {
            @Override
            public void success(TradeOrderListItem[] openOrders) {
                onOrderDataLoaded(openOrders);
            }

            @Override
            public void done() {
                mTradesAdapter.done(AdapterGroups.GROUP_OPEN_ORDERS.name());
                adjustSwipeLayout();
            }
        }, mSelectedCustody, force);
    }

    /**
     * start and itemCount are captured for the callback, which needs them to compute the next
     * offset.
     */
    private void loadCustodyMovements(final int start, final int itemCount, final boolean force) {
        // Loading transaction data..
        if (mTradesAdapter.isLoading(AdapterGroups.GROUP_HISTORY.name())) {
            return;
        }
        mTradesAdapter.loading(AdapterGroups.GROUP_HISTORY.name());
        adjustSwipeLayout();
        CustodyService.getCustodyMovements(new AbstractResponseListener<CustodyTransaction[]>(this) {
            @Override
            public void success(CustodyTransaction[] transactions) {
                onCustodyMovementsLoaded(transactions, start, itemCount);
            }

            @Override
            public void done() {
                mTradesAdapter.done(AdapterGroups.GROUP_HISTORY.name());
                adjustSwipeLayout();
            }
        }, mSelectedCustody, start, itemCount, force);
    }

    /**
     * Guarded by the footer's own loading state and the history group's. The result is
     * appended to the current adapter's history group.
     */
    private void loadMoreCustodyMovements(final int start, final int itemCount, final boolean force) {
        // Loading transaction data..
        if (mLoadMoreFooterView.isLoading() || mTradesAdapter.isLoading(AdapterGroups.GROUP_HISTORY.name())) {
            return;
        }
        // Load-more marks the footer as loading, not the history group. The footer's idle or done
        // state is then set by onCustodyMovementsLoaded and by done.
        mLoadMoreFooterView.loadMore();
        adjustSwipeLayout();
        CustodyService.getCustodyMovements(new AbstractResponseListener<CustodyTransaction[]>(this) {
            @Override
            public void success(CustodyTransaction[] transactions) {
                onCustodyMovementsLoaded(transactions, start, itemCount);
            }

            @Override
            public void done() {
                mLoadMoreFooterView.loadMoreIdle();
                adjustSwipeLayout();
            }
        }, mSelectedCustody, start, itemCount, force);
    }

    private void setCustodyDetails() {
        setText(R.id.investment_custody_movement_title, mSelectedCustody.getName());
        setText(R.id.investment_custody_id, mSelectedCustody.getDisplayId());
    }

    private void onOrderDataLoaded(TradeOrderListItem[] orders) {
        // A null or empty result adds nothing to the open-orders group.
        if (orders == null || orders.length == 0) {
            return;
        }

        List<TradeOrderAdapter.TradeOrderAdapterListItem> dataList
                = new ArrayList<>(orders.length);
        for (TradeOrderListItem order : orders) {
            dataList.add(new TradeOrderAdapter.TradeOrderAdapterListItem(order));
        }

        mTradesAdapter.addData(AdapterGroups.GROUP_OPEN_ORDERS.name(), dataList);
    }

    private void onCustodyMovementsLoaded(CustodyTransaction[] transactions, int start, int itemCount) {
        // An empty page marks the footer done and leaves mHistoryStart unchanged.
        if (transactions == null || transactions.length == 0) {
            mLoadMoreFooterView.loadMoreDone();
            return;
        }

        // Example: asking for 5 rows and getting 3 marks the history complete. Getting all 5
        // leaves the footer idle, so another page can be requested.
        if (transactions.length < itemCount) {
            mLoadMoreFooterView.loadMoreDone();
        } else {
            mLoadMoreFooterView.loadMoreIdle();
        }

        // Moves past the requested rows, not by the number of rows received.
        mHistoryStart = start + itemCount;

        // The rows are appended to the history group of whichever adapter is current when the
        // callback runs.
        List<TradeOrderAdapter.TradeOrderAdapterListItem> dataList
                = new ArrayList<>(transactions.length);
        for (CustodyTransaction transaction : transactions) {
            dataList.add(new TradeOrderAdapter.TradeOrderAdapterListItem(transaction));
        }

        mTradesAdapter.addData(AdapterGroups.GROUP_HISTORY.name(), dataList);

    }


    /**
     * The enum names serve as the adapter's group keys, and each constant carries the string
     * resources for its header and its empty label.
     */
    enum AdapterGroups {
        GROUP_OPEN_ORDERS(R.string.investment_activeorders_header,
                R.string.investment_custody_open_orders_empty_label),
        GROUP_HISTORY(R.string.investment_tradehistory_header,
                R.string.investment_custody_completed_orders_empty_label);

        final int headerResource;
        final int emptyLabelResource;

        AdapterGroups(int headerResource, int emptyLabelResource) {
            this.headerResource = headerResource;
            this.emptyLabelResource = emptyLabelResource;
        }

    }

}
