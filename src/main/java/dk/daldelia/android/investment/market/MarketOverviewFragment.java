/*
 * Shows the value, intraday change and member securities of one MarketIndex and refreshes them
 * while the fragment is resumed. newInstance stores the index in the arguments; onActivityCreated
 * reads it back, prepares the change switcher and creates a ServerPoller tagged with
 * UPDATE_OVERVIEW. onResume starts the poller and onPause suspends it. Each pollback with that
 * action posts getMarketOverview to the fragment's Handler, which asks MarketService for the data
 * and, on success, rebuilds the header views and the securities list.
 */
package dk.daldelia.android.investment.market;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.investment.model.MarketIndexContent;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;

import java.util.Arrays;
import java.util.List;

/**
 * A fragment that displays details on a market.
 */
public class MarketOverviewFragment extends AbstractTaskFragment implements ServerPoller.Callback {

    private static final String TAG_INVESTMENT_SELECTED_MARKET = MarketOverviewFragment.class.getName() + "TAG_INVESTMENT_SELECTED_MARKET";
    /**
     * Action code given to the poller; pollback ignores any other action.
     */
    private static final int UPDATE_OVERVIEW = 833;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler();
    private MarketIndex selectedIndex;
    private MarketIndexContent mMarketIndexContent;
    private ServerPoller mPoller;

    /**
     * Create a new instance of this fragment, giving it the selected index as argument.
     */
    static MarketOverviewFragment newInstance(MarketIndex i) {
        MarketOverviewFragment f = new MarketOverviewFragment();
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, so onActivityCreated can always read the index
        // back from them.
        args.putSerializable(TAG_INVESTMENT_SELECTED_MARKET, i);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.market_overview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        selectedIndex = (MarketIndex)getArguments().getSerializable(TAG_INVESTMENT_SELECTED_MARKET);
        // The value 60 is passed to TextSwitcherHelper as it stands.
        TextSwitcherHelper.setupChangeView(findViewById(R.id.investment_market_overview_securities_change), 60);

        // The poller receives this fragment as callback, 15 * 1000 and the UPDATE_OVERVIEW action
        // that pollback checks for.
        mPoller = new ServerPoller(this, 15 * 1000, UPDATE_OVERVIEW);
    }

    @Override
    public void pollback(int action) {
        if (action == UPDATE_OVERVIEW) {
            // Posting makes getMarketOverview run on the Handler's thread rather than on whichever
            // thread calls pollback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getMarketOverview();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPoller is null until onActivityCreated has run, hence the check here and in onPause.
        if (mPoller != null)
            mPoller.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPoller != null)
            mPoller.suspend();
    }

    /**
     * Ask the back-end for the current status on market and securities associated with the selected MarketIndex
     */
    private void getMarketOverview() {
        // A fetch is skipped while the fragment reports itself running, so a slow response does
        // not overlap a second request.
        if (isRunning())
            return;
        // The progress indicator appears only while nothing has been loaded; later refreshes just
        // mark the fragment as running.
        if (mMarketIndexContent == null)
            runAndShowProgressIndicator();
        else
            running();
        MarketService.getMarketIndex(new AbstractResponseListener<MarketIndexContent>(this) {
            @Override
            public void success(MarketIndexContent index) {
                setMarketData(index);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                // Lets the poller fire again, so the overview keeps refreshing while shown.
                mPoller.done();
            }
        }, selectedIndex);
    }

    /**
     * Update the views with the current data
     * @param index the current data from back-end
     */
    private void setMarketData(final MarketIndexContent index) {
        // Stored before the null check, so a null response clears the content, and the next fetch
        // shows the progress indicator again.
        mMarketIndexContent = index;
        if (index == null)
            return;
        // The index, its value, its intraday change and its factor must all be non-null here, or
        // this chain throws.
        setText(R.id.investment_market_overview_securities_value, index.getIndex().getValue().getLocalizedValue());
        TextSwitcher delta = (TextSwitcher)findViewById(R.id.investment_market_overview_securities_change);
        // The plus sign comes from getLocalizedWithPercentAndPlus here, instead of the manual "+"
        // prefix used by the list adapters.
        delta.setText(index.getIndex().getIntradayChange().getFactor().getLocalizedWithPercentAndPlus());
        ColorHelper.setTextColor(this.getContext(), delta, index.getIndex().getIntradayChange().getFactor().getFactor());

        // Update the list view with the securities part of the selected index
        List<SecurityModel> securities = Arrays.asList(index.getSecurities());
        // A new adapter is built on every refresh; Arrays.asList needs a non-null securities
        // array, and the adapter copies it into its own list.
        final MarketOverviewAdapter adapter = new MarketOverviewAdapter(getContext(), securities);
        ListView lv = (ListView) findViewById(R.id.investment_market_securities_list);
        lv.setAdapter(adapter);
        // The listener captures this refresh's adapter, so a click resolves against the list
        // currently shown.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SecurityModel security = adapter.getItem(position);
                startActivity(SecurityDetailsActivity.getLauncherIntent(getActivity(), security, null));

            }
        });
        // The overview layout is made visible only once data has been set.
        findViewById(R.id.investment_market_overview_layout).setVisibility(View.VISIBLE);
    }

}
