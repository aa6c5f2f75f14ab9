/*
 * Lists the available market indexes in a RecyclerView and keeps them current through a
 * ServerPoller created in onActivityCreated. onResume shows the progress indicator and starts the
 * poller, and onPause suspends it. Every pollback, whatever its action, calls getMarkets, whose
 * success rebuilds the adapter and whose done hides the progress indicator and reports completion
 * to the poller. Tapping a row opens MarketOverviewActivity for that index.
 */
package dk.daldelia.android.investment.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ItemClickSupport;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.MarketIndex;

/**
 * Fragment showing a list of available market indexes
 */
public class MarketsFragment extends AbstractTaskFragment implements ServerPoller.Callback {

    private ServerPoller poller;

    /**
     * Create a new instance of this fragment.
     */
    static MarketsFragment newInstance() {
        return new MarketsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.markets_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // No action code is given, and pollback does not check the action.
        poller = new ServerPoller(this, 15 * 1000);
    }

    @Override
    public void pollback(int action) {
        getMarkets();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (poller != null) {
            // The progress indicator is shown on every resume and hidden again in the response
            // listener's done.
            runAndShowProgressIndicator();
            poller.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (poller != null)
            poller.suspend();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the poller reference once the fragment is destroyed.
        poller = null;
    }

    /**
     * Ask the back-end for what market indexes it supports
     */
    private void getMarkets() {
        // When the market indexes return the view will be updated
        MarketService.getMarketIndexes(new AbstractResponseListener<MarketIndex[]>(this) {
            @Override
            public void success(MarketIndex[] markets) {
                setMarketData(markets);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                // Completion is reported to the poller after the progress indicator is hidden.
                poller.done();
            }
        });
    }

    /**
     * Populate the view with market indexes
     * @param markets the markets provided by the back-end
     */
    private void setMarketData(MarketIndex[] markets) {
        // A null response leaves the current list as it is.
        if (markets == null)
            return;

        final MarketIndexAdapter adapter = new MarketIndexAdapter(getActivity(), markets);
        RecyclerView lv = (RecyclerView) findViewById(R.id.investment_markets_list);
        // Set on item click listener
        ItemClickSupport.addTo(lv).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                MarketIndex i = adapter.getItem(position);
                startActivity(MarketOverviewActivity.getLauncherIntent(getActivity(), i));
            }
        });

        // Set adapter and layout manager on RecyclerView
        lv.setAdapter(adapter);
        // The adapter and a vertical LinearLayoutManager are set again on every refresh.
        lv.setLayoutManager(new LinearLayoutManager(getContext()));

    }

}
