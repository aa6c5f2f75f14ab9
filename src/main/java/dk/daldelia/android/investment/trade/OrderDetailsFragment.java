/*
 * Shows one order together with market data for its security. When the host activity is created,
 * it starts loading the order details from TradeService and the security details from
 * SecurityDetailsService; each is tracked as a named group in Loader, which drives the progress
 * indicator. Results already held by the fragment are rendered again instead of being reloaded.
 * When the security's properties ask for auto-update, a ServerPoller refreshes the security
 * details every 15 seconds while the fragment is resumed. Permissions to edit and delete from the
 * order details are passed to the host through Callback, which onAttach requires the activity to
 * implement.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.SecurityDetailsService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.OrderDepth;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.ui.BarView;
import dk.daldelia.android.investment.ui.DepthGraphAdapter;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.StatusMessage;

import java.util.HashSet;
import java.util.Set;

public class OrderDetailsFragment extends AbstractTaskFragment implements ServerPoller.Callback {

    /**
     * Group names used as keys in Loader, each marking one outstanding request.
     */
    private static final String LOADER_GROUP_ORDER_DETAILS = "LOADER_GROUP_ORDER_DETAILS";
    private static final String LOADER_GROUP_SECURITY_DETAILS = "LOADER_GROUP_SECURITY_DETAILS";

    /**
     * Delay in milliseconds between poller refreshes of the security details.
     */
    private static final int POLLER_DELAY = 15000; // 15 seconds
    /**
     * The list item argument is always present, while the order argument is null when the fragment
     * was built from a list item.
     */
    private static final String TAG_INVESTMENT_SELECTED_ORDER = OrderDetailsFragment.class.getName() + "TAG_INVESTMENT_SELECTED_ORDER";
    private static final String TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM = OrderDetailsFragment.class.getName() + "TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM";
    /**
     * Request code for the edit trade screen, which onActivityResult matches.
     */
    private static final int REQ_SECURITY_TRADE = 852;

    /**
     * Null until loaded, and a non-null value is rendered as-is by onActivityCreated instead of
     * being fetched again.
     */
    private SecurityDetailsModel mSecurityDetails;
    private TradeOrderDetails mTradeOrderDetails;
    private TradeOrderListItem mTradeOrderListItem;
    /**
     * Created once in onActivityCreated and kept when the view is rebuilt, so its running groups
     * carry over.
     */
    private Loader mLoader;
    /**
     * Created only for auto-update securities and cleared in onDestroy, which is why the lifecycle
     * hooks check for null.
     */
    private ServerPoller mPoller;
    private FloatingActionButton editButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private Callback mListener;

    /**
     * Derives a list item from the order, because the loading calls take a list item whichever way
     * the fragment was launched.
     */
    public static OrderDetailsFragment newInstance(TradeOrder order) {
        return newInstance(order, buildFromTradeOrder(order));
    }

    public static OrderDetailsFragment newInstance(TradeOrderListItem item) {
        return newInstance(null, item);
    }

    private static OrderDetailsFragment newInstance(TradeOrder order, TradeOrderListItem listItem) {

        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM, listItem);
        args.putSerializable(TAG_INVESTMENT_SELECTED_ORDER, order);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Copies only these fields, and the deposit is reduced to its id.
     */
    private static TradeOrderListItem buildFromTradeOrder(TradeOrder order) {

        TradeOrderListItem listItem = new TradeOrderListItem();
        listItem.setId(order.getId());
        listItem.setSecurity(order.getSecurity());
        listItem.setOrderAmount(order.getOrderAmount());
        listItem.setDepositId(order.getDeposit().getId());
        listItem.setExpiration(order.getExpiration());
        listItem.setTradeType(order.getTradeType());

        return listItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_details_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot receive the Callback events.
        if (!(activity instanceof OrderDetailsFragment.Callback)) {
            throw new RuntimeException(activity.toString() + " must implement OrderDetailsFragment.Callback");
        }
        this.mListener = (OrderDetailsFragment.Callback) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

        // Pull-to-refresh reloads only the order details; the swipe spinner is stopped at once,
        // and progress is shown through the Loader instead.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {

                loadOrderDetails(true);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        if (mLoader == null) {
            mLoader = new Loader();
        }

        editButton = (FloatingActionButton) findViewById(R.id.investment_order_edit);
        // The layout may lack the edit button; when present, it opens SecurityTradeActivity with
        // the current details and waits for a result under REQ_SECURITY_TRADE.
        if (editButton != null){
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(SecurityTradeActivity.getLauncherIntent(getContext(), mTradeOrderDetails), REQ_SECURITY_TRADE );
                }
            });
        }

        mTradeOrderListItem = (TradeOrderListItem) getArguments().getSerializable(TAG_INVESTMENT_SELECTED_ORDER_LIST_ITEM);
        TextSwitcherHelper.configureSubViews(findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        // Load details related to order - unless we have cached
        if (mTradeOrderDetails == null) {
            loadOrderDetails(false);
        } else {
            onOrderDetailsLoaded();
        }

        // Load security details - unless we have cached
        if (mSecurityDetails == null) {
            loadSecurityDetails(false);
        } else {
            onSecurityDetailsLoaded();
        }

        // A request started before the view was rebuilt may still be running, so the new views
        // show progress again.
        if (mLoader.isRunning()) {
            showProgressIndicator();
        }

        adjustSwipeRefresh();
    }

    /**
     * Enabled only when both results are present and no group is loading; for example, with order
     * details loaded but security details still loading, refresh stays off.
     */
    private void adjustSwipeRefresh() {
        mSwipeRefreshLayout.setEnabled(
            (mSecurityDetails != null)
            && (mTradeOrderDetails != null)
            && !mLoader.isRunning());
    }

    /**
     * TradeOrderDetails is returned as a TradeOrder, and the result is null until the details have
     * loaded.
     */
    public TradeOrder getOrder() {
        return mTradeOrderDetails;
    }

    /**
     * Polling resumes here and is suspended in onPause, so the security details refresh only while
     * the fragment is resumed.
     */
    @Override public void onResume() {
        super.onResume();
        if (mPoller != null) {
            mPoller.run();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if (mPoller != null) {
            mPoller.suspend();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        mPoller = null;
    }

    /**
     * ServerPoller's callback ignores the elapsed time it is given and simply reloads the security
     * details.
     */
    @Override public void pollback(int milliSeconds) {
        reloadSecurityDetails();
    }


    /**
     * Returns early while a request of this group is outstanding, so repeated swipes don't stack
     * requests, and showProgress is handed on to the service call.
     */
    private void loadOrderDetails(boolean showProgress) {

        if (mLoader.isRunning(LOADER_GROUP_ORDER_DETAILS)) {
            return;
        }

        mLoader.run(LOADER_GROUP_ORDER_DETAILS);

        adjustSwipeRefresh();

        TradeService.getOrderDetails(new AbstractResponseListener<TradeOrderDetails>(this) {
            @Override public void success(TradeOrderDetails result) {
                // Drops the result of a canceled request so stale data is not rendered.
                if (isCanceled()) {
                    return;
                }

                mTradeOrderDetails = result;
                onOrderDetailsLoaded();
            }

            @Override public void done() {
                // Releases the group and re-evaluates swipe refresh, which also hides the
                // indicator when this was the last group.
                mLoader.done(LOADER_GROUP_ORDER_DETAILS);
                adjustSwipeRefresh();
            }
        }, mTradeOrderListItem, showProgress);
    }

    /**
     * The poll reload bypasses Loader, so it shows no progress and leaves swipe refresh alone; it
     * signals the poller through done instead.
     */
    private void reloadSecurityDetails() {
        if (mPoller != null && !mPoller.isRunning()) {

            SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(this) {
                @Override public void success(SecurityDetailsModel result) {
                    mSecurityDetails = result;
                    onSecurityDetailsLoaded();
                }

                @Override public void done() {
                    mPoller.done();
                }
            }, mTradeOrderListItem.getSecurity(), false);
        }
    }

    /**
     * Receives false on the first load, and cachedOk is passed straight to the service.
     */
    private void loadSecurityDetails(boolean cachedOk) {
        if (mLoader.isRunning(LOADER_GROUP_SECURITY_DETAILS)) {
            return;
        }
        mLoader.run(LOADER_GROUP_SECURITY_DETAILS);

        adjustSwipeRefresh();

        SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(this) {
            @Override public void success(SecurityDetailsModel result) {
                mSecurityDetails = result;

                // Each successful load with auto-update on creates a new poller and replaces the
                // previous reference.
                if (mSecurityDetails.getProperties().getAutoUpdate()) {
                    mPoller = new ServerPoller(OrderDetailsFragment.this, POLLER_DELAY);
                    mPoller.run(POLLER_DELAY);
                }

                onSecurityDetailsLoaded();
            }

            @Override public void done() {
                mLoader.done(LOADER_GROUP_SECURITY_DETAILS);
                adjustSwipeRefresh();
            }
        }, mTradeOrderListItem.getSecurity(), cachedOk);
    }

    /**
     * Does nothing until details exist, then fills in the name, ISIN and trade progress.
     */
    private void onOrderDetailsLoaded() {
        if (mTradeOrderDetails == null) {
            return;
        }

        setText(R.id.securityName, mTradeOrderDetails.getSecurity().getName());
        setText(R.id.isin, mTradeOrderDetails.getSecurity().getIsin());

        if (mTradeOrderDetails.getTradeStatistics() != null) {

            // The bar maximum is traded plus remaining quantity, cut to an int; for example,
            // traded 30 and remaining 70 give a maximum of 100 and a bar value of 30.
            int max = (int)(mTradeOrderDetails.getTradeStatistics().getTraded().getQuantity() + mTradeOrderDetails.getTradeStatistics().getRemaining().getQuantity());

            setText(R.id.order_details_order_completed, mTradeOrderDetails.getTradeStatistics().getProgress().getLocalizedWithPercent());
            BarView progressBar = (BarView)findViewById(R.id.order_details_order_completed_bar);
            if (progressBar != null) {
                progressBar.setMaxValue(max);
                progressBar.setBarValues(mTradeOrderDetails.getTradeStatistics().getTraded().getQuantity());
            }
        }

        findViewById(R.id.order_details_master).setVisibility(View.VISIBLE);

        // The security details may have arrived first, so they are rendered again here to apply
        // the edit and delete state, which needs both results.
        if (mSecurityDetails != null) {
            onSecurityDetailsLoaded();
        }
    }

    /**
     * Callers only run this with mSecurityDetails set. The colour starts neutral, is replaced by
     * the intraday change colour when a change exists, and then tints the timeliness icon.
     */
    private void onSecurityDetailsLoaded() {
        if (mSecurityDetails.getValue() != null) {
            setText(R.id.price, mSecurityDetails.getValue().getLocalizedValueWithCurrency());
        }

        Integer factorColor = ColorHelper.getNeutralAmountColor(getContext());

        TextSwitcher change = (TextSwitcher) findViewById(R.id.factor);
        if (change != null) {
            if (mSecurityDetails.getIntradayChange() != null) {
                Factor value = mSecurityDetails.getIntradayChange().getFactor();
                change.setVisibility(View.VISIBLE);
                change.setText(value.getLocalizedWithPercentAndPlus());
                ColorHelper.setTextColor(getActivity(), change, value.getFactor());
                factorColor = ColorHelper.getFactorColor(getActivity(), value);
            } else {
                change.setVisibility(View.INVISIBLE);
            }
        }

        ImageView timeliness = (ImageView) findViewById(R.id.timelinessIndicator);
        if (timeliness != null) {
            timeliness.setImageDrawable(TimelinessHelper.getTimelinessDrawable(getContext(), mSecurityDetails.getDelay(), factorColor));
        }

        setText(R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), mSecurityDetails.getDelay()));

        if (mSecurityDetails.getLastTraded() != null) {
            setText(R.id.updated, mSecurityDetails.getLastTraded().getDisplayValue());
        }

        updateChart();

        updateDetails();

        findViewById(R.id.securityDetailsContainer).setVisibility(View.VISIBLE);

        // Applied only once both results are present, so whichever load finishes last sets the
        // edit button and the delete menu.
        if (mTradeOrderDetails != null) {
            editButton.setVisibility(mTradeOrderDetails.isEditAllowed() ? View.VISIBLE : View.GONE);
            mListener.onSetOrderDeletable(mTradeOrderDetails.isDeleteAllowed());
        }


    }

    /**
     * Clears the container first so that repeated loads don't duplicate rows.
     */
    private void updateDetails() {

        if (mTradeOrderDetails == null) {
            return;
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.details_values_container);
        layout.removeAllViews();

        for (LabelValuePair pair : mTradeOrderDetails.getDetails()) {
            View view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custody_movement_details_item, null);
            ((TextView) view.findViewById(R.id.movement_detail_row_label)).setText(pair.getLabel());
            ((TextView) view.findViewById(R.id.movement_detail_row_value)).setText(pair.getValue());
            layout.addView(view);
        }
    }

    /**
     * Scales all rows against one shared maximum; for example, rows with bid 100 and ask 40, and
     * with bid 20 and ask 250, give maxBid 100, maxAsk 250 and a shared maximum of 250. Without
     * depth data the panel is hidden.
     */
    private void updateChart() {
        if ((mSecurityDetails != null) && (mSecurityDetails.getOrderDepth() != null)) {
            DepthGraphAdapter adapter = new DepthGraphAdapter(getActivity(), mSecurityDetails.getOrderDepth());

            // find the largest bid and ask quantities and give the max to the depth adapter

            double maxBid = 0;
            double maxAsk = 0;
            for (int i = 0; i < mSecurityDetails.getOrderDepth().size(); ++i) {
                OrderDepth depth = mSecurityDetails.getOrderDepth().get(i);

                double currentBid = depth.getBid().getQuantity().getQuantity();
                if (currentBid > maxBid) {
                    maxBid = currentBid;
                }

                double currentAsk = depth.getAsk().getQuantity().getQuantity();
                if (currentAsk > maxAsk) {
                    maxAsk = currentAsk;
                }
            }

            adapter.setDepthGraphMax(Math.max(maxAsk, maxBid));

            View chart = findViewById(R.id.marketDepthChart);
            if (chart != null) {
                LinearLayout layout = (LinearLayout) chart;
                layout.removeAllViews();
                for (int i = 0; i < mSecurityDetails.getOrderDepth().size(); ++i) {
                    layout.addView(adapter.getView(i, null, layout));
                }
            }
        } else {
            findViewById(R.id.expandablePanel).setVisibility(View.GONE);
        }
    }



    /**
     * Deletes the loaded order, and on success shows the server's status message and tells the
     * host, which then closes.
     */
    public void deleteOrder() {
        TradeService.deleteOrder(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage pResult) {
                Toast.makeText(getActivity(), pResult.getStatusMsg(), Toast.LENGTH_LONG).show();
                mListener.onOrderDeleted();
            }

        }, mTradeOrderDetails);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit closes the host, and every other result is ignored.
        if ((REQ_SECURITY_TRADE == requestCode) && (Activity.RESULT_OK == resultCode) ) {
            mListener.onOrderEdited();
        }
    }

    /**
     * Tracks outstanding request groups: each run shows the indicator, and it is hidden only when
     * the last group is done. Because it is a set, running the same group twice counts once, and
     * null or empty names are ignored.
     */
    private class Loader {

        private final Set<String> loaderGroups = new HashSet<String>();

        public void run(String group) {

            if (TextUtils.isEmpty(group)) {
                return;
            }
            loaderGroups.add(group);
            showProgressIndicator();
        }

        public void done(String group) {

            if (TextUtils.isEmpty(group)) {
                return;
            }

            loaderGroups.remove(group);
            if (loaderGroups.isEmpty()) {
                hideProgressIndicator();
            }
        }

        public boolean isRunning(String group) {
            if (TextUtils.isEmpty(group)) {
                return false;
            }
            return loaderGroups.contains(group);
        }

        public boolean isRunning() {
            return loaderGroups.size() > 0;
        }
    }

    /**
     * The host activity must implement this, and onAttach enforces it.
     */
    interface Callback {
        void onOrderEdited();
        void onOrderDeleted();
        void onSetOrderDeletable(boolean isAllowed);
    }

}
