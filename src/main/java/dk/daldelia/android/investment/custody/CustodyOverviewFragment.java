/*
 * Shows a custody overview: header figures for intraday change, available balance and total market
 * value, and a list of deposits that opens a details screen when tapped. A first load, or a
 * pull-to-refresh with a forced update, runs with a progress indicator. On success it creates a
 * ServerPoller and notifies every cache-reset listener, which leads this fragment to fetch the
 * overview again through reloadCustodyData and fill the views. Each poll tick resets the service's
 * overview cache, and the view refresh is left to the cache-reset callback. The poller runs while
 * the fragment is resumed and is suspended on pause, and a null mPoller means no successful load
 * is current.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;

public class CustodyOverviewFragment extends AbstractTaskFragment implements ServerPoller.Callback, CustodyService.OnCustodyOverviewCacheReset {
    /**
     * Delay given to ServerPoller both when it is built and when it is first started after a
     * successful load.
     */
    private static final int POLLER_DELAY = 15000;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustodyAdapter mAdapter;
    /**
     * Last model shown, kept so a recreated view can refill the header without a new request.
     */
    private CustodyOverviewModel mCustodyOverviewModel;
    /**
     * Null until a load succeeds and again during a pull-to-refresh; several methods treat null as
     * loading or not ready and skip their work.
     */
    private ServerPoller mPoller;

    static CustodyOverviewFragment newInstance() {
        return new CustodyOverviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custody_overview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null poller means no successful load is current, so a second swipe during a
                // reload is ignored.
                if (mPoller == null) return; //already loading?
                // The old poller is stopped and dropped so onResume cannot restart it, and
                // reloadCustodyData stays idle until the forced load creates a new one.
                mPoller.suspend();
                mPoller = null;
                getCustodyOverview(true);
                // The swipe spinner is cleared at once because getCustodyOverview shows its own
                // progress indicator and disables swiping until done.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.investment_custodies_list);

        // The adapter is created and a load started only the first time the view is built; when
        // the view is recreated, the kept adapter and mCustodyOverviewModel are reused instead.
        if (mAdapter == null) {
            mAdapter = createCustodyAdapter();
            getCustodyOverview(false);
        }

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new InvestmentRecyclerListItemDecoration(getContext(), InvestmentRecyclerListItemDecoration.VERTICAL_LIST));

        TextSwitcherHelper.setupChangeView(findViewById(R.id.investment_custodies_change), 60);
        // Refills the header figures from the kept model after the view is recreated.
        if (mCustodyOverviewModel != null) {
            setCustodyOverview(mCustodyOverviewModel);
        }
        // Paired with the unregister in onDestroy; this registration is what lets the notify in
        // getCustodyOverview reach reloadCustodyData.
        CustodyService.registerOnCustodyOverviewResetListener(this);
    }

    private CustodyAdapter createCustodyAdapter() {
        return new CustodyAdapter(new CustodyAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CustodyDetailsModel model) {
                startActivity(CustodyActivity.getLauncherIntent(getActivity(), model));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPoller != null)
            mPoller.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPoller != null)
            mPoller.suspend();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the poller cleared, late response callbacks skip mPoller.done() and
        // reloadCustodyData returns early.
        mPoller = null;
        CustodyService.unregisterOnCustodyOverviewResetListener(this);
    }

    @Override
    public void pollback(int delayMillis) {
        // Each poll tick only resets the service cache; fetching fresh data is left to
        // reloadCustodyData.
        CustodyService.resetCustodyOverviewCache();
    }

    @Override
    public void custodyOverviewCacheReset() {
        //Called when the custody overview cache has been reset
        reloadCustodyData();
    }

    private void reloadCustodyData() {
        // Skips when no poller exists (no successful load yet, or a refresh in progress) or when
        // the poller reports it is already running.
        if (mPoller == null || mPoller.isRunning()) { //already loading?
            return;
        }
        // Fetches without forcing an update; results are shown through onCustodyDataLoaded, and
        // errors are ignored so the last shown data stays.
        CustodyService.getCustodyOverview(new AbstractResponseListener<CustodyOverviewModel>(this) {
            @Override
            public void success(CustodyOverviewModel result) {
                onCustodyDataLoaded(result);
            }

            @Override
            public void done() {
                if (mPoller != null) {
                    // Tells the poller this cycle has finished; the null check covers responses
                    // that arrive after onDestroy or a pull-to-refresh cleared it.
                    mPoller.done();
                }
            }

            @Override
            public void error(NetworkError e, CustodyOverviewModel result) {
            }
        }, false);
    }

    private void getCustodyOverview(boolean forceUpdate) {
        // A task already running means a load is in progress, so this request is dropped.
        if (isRunning()) {
            return;
        }
        // Swiping stays disabled until done re-enables it, so refreshes cannot overlap.
        mSwipeRefreshLayout.setEnabled(false);
        runAndShowProgressIndicator();
        CustodyService.getCustodyOverview(new AbstractResponseListener<CustodyOverviewModel>(this) {
            @Override
            public void success(CustodyOverviewModel result) {
                // The response itself is not displayed here. The new poller is made first so that
                // reloadCustodyData, reached through the notify below, finds a non-null poller and
                // then fetches and shows the data.
                mPoller = new ServerPoller(CustodyOverviewFragment.this, POLLER_DELAY);

                GenericListener.notify(new GenericListener.Visitor<CustodyService.OnCustodyOverviewCacheReset>() {
                    @Override
                    public void visit(CustodyService.OnCustodyOverviewCacheReset listener) {
                        listener.custodyOverviewCacheReset();
                    }
                }, CustodyService.OnCustodyOverviewCacheReset.class);

                // Polling starts only after the listeners have been notified.
                mPoller.run(POLLER_DELAY);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                mSwipeRefreshLayout.setEnabled(true);
            }
        }, forceUpdate);
    }

    private void onCustodyDataLoaded(CustodyOverviewModel result) {
        // A null result leaves the current figures and list unchanged.
        if (result == null) {
            return;
        }

        setCustodyOverview(result);

        //On success show the layouts specified and apply the adapter models
        mAdapter.setCustodyDetailsModels(result.getDeposits());
    }

    /**
     * Null input is ignored. Views only get text for the parts present in the model, so a missing
     * balance or total keeps whatever text the view already had.
     */
    private void setCustodyOverview(CustodyOverviewModel custodyOverviewModel) {
        if (custodyOverviewModel == null) return;

        findViewById(R.id.investment_custodies_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.investment_custodies_list_header).setVisibility(View.VISIBLE);

        mCustodyOverviewModel = custodyOverviewModel;

        TextSwitcher changeView = (TextSwitcher) findViewById(R.id.investment_custodies_change);
        if (custodyOverviewModel.getIntradayChange() != null && custodyOverviewModel.getIntradayChange().getFactor() != null) {

            // Only a positive factor gets a leading plus; zero and negative values use the
            // localized text as is, so a factor of 0.5 shows as "+" followed by its localized
            // percent text.
            if (custodyOverviewModel.getIntradayChange().getFactor().getFactor() <= 0)
                changeView.setText(custodyOverviewModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            else
                changeView.setText("+" + custodyOverviewModel.getIntradayChange().getFactor().getLocalizedWithPercent());

            // The text color is chosen from the same raw factor value.
            ColorHelper.setTextColor(getActivity(), changeView, custodyOverviewModel.getIntradayChange().getFactor().getFactor());
        }

        TextView availableView = (TextView) findViewById(R.id.investment_custodies_available);
        if (custodyOverviewModel.getAvailableBalance() != null)
            availableView.setText(custodyOverviewModel.getAvailableBalance().getLocalizedValueWithCurrency());

        TextView marketValueView = (TextView) findViewById(R.id.investment_custodies_marketvalue);
        if (custodyOverviewModel.getTotalValue() != null)
            marketValueView.setText(custodyOverviewModel.getTotalValue().getLocalizedValueWithCurrency());
    }
}
