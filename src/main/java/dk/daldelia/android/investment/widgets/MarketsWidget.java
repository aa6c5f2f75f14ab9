/*
 * Dashboard widget that shows up to three market indexes in a list and offers a show-all footer
 * when there are more. On creation it restores the index array from saved state or fetches it
 * through MarketService. Either path ends in onMarketsLoaded, which builds list items with
 * DefaultState and installs a new MarketsListRecyclerAdapter with this widget as its callback. The
 * array is the only data kept across recreation, saved under DATA_MARKETS. Tapping a row opens
 * that index's overview screen, and the footer's show-all item opens MarketsActivity.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.currency.DrawableFlags;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.market.MarketOverviewActivity;
import dk.daldelia.android.investment.market.MarketsActivity;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketsWidget extends AbstractWidget implements MarketsListRecyclerAdapter.Callback {

    /**
     * The key is prefixed with the class name to keep it apart from other keys saved in the same
     * Bundle.
     */
    private static final String DATA_MARKETS = MarketsWidget.class.getName() + ".DATA_MARKETS";

    /**
     * Maximum number of rows shown in the widget; loading more markets than this turns on the
     * show-all footer.
     */
    private static final int MARKETS_LIST_SIZE_STATE_WIDGET = 3;

    private RecyclerView mRecyclerView;
    private MarketIndex[] mMarkets;
    private MarketsListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;
    private MenuItem mMenuItemFullscreen;
    private State mState;

    public MarketsWidget(String name, boolean isEnabled, Map<String, Object> settings) {
        super(name, isEnabled, settings);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.markets_list_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // The show-all item starts disabled and is enabled only once more than
        // MARKETS_LIST_SIZE_STATE_WIDGET markets have loaded; the menu may lack it, hence the null
        // check.
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
        if (mMenuItemFullscreen != null) {
            mMenuItemFullscreen.setEnabled(false);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.marketsListWidgetRecyclerView);
        // Keeps the list out of nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));

        if (savedInstanceState != null) {
            // Reads back the array saved in onSaveWidgetInstanceState; a missing or null entry
            // falls through to a fresh load.
            mMarkets = (MarketIndex[]) savedInstanceState.getSerializable(DATA_MARKETS);
        }
        if (mMarkets == null) {
            loadMarkets();
        } else {
            // we have them saved from before
            onMarketsLoaded();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // Saves null if nothing has loaded yet, which makes the next creation fetch again.
        outState.putSerializable(DATA_MARKETS, mMarkets);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.investment_market_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration config) {
        // Without a config or its investment section the widget counts as unavailable; otherwise
        // the security flag decides.
        return config != null && config.getInvestment() != null ? config.getInvestment().isSecurity() : false;
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    protected int getWidgetFooterMenuResourceId(){
        return R.menu.markets_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only show-all is handled; returning false reports the click as not consumed.
                if (menuItem.getItemId() == R.id.action_show_all) {
                    startActivity(MarketsActivity.getLauncherIntent(getContext()));
                }
                return false;
            }
        };
    }

    private void onMarketsLoaded() {
        View emptyView = findViewById(android.R.id.empty);

        // A null result and an empty result both show the empty view and hide the footer toolbar.
        if (mMarkets == null || mMarkets.length < 1) {
            emptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            hideToolBar();
            return;
        }

        emptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        List<MarketsListRecyclerAdapter.MarketListItem> mListItemTwoRowsList = new ArrayList<>();

        int marketCount =0;
        // Copies at most MARKETS_LIST_SIZE_STATE_WIDGET entries in array order. With 5 markets the
        // list gets the first 3 and the footer is shown; with 3 it gets all 3 and the footer is
        // hidden.
        for (MarketIndex marketModel : mMarkets) {
            if (marketCount>=MARKETS_LIST_SIZE_STATE_WIDGET) {
                break;
            }
            mListItemTwoRowsList.add(new DefaultState().getMarketListItem(getContext(), marketModel));
            marketCount++;
        }
        if (mMarkets.length > MARKETS_LIST_SIZE_STATE_WIDGET) {
            showToolBar();
            if (mMenuItemFullscreen != null) {
                mMenuItemFullscreen.setEnabled(true);
            }
        } else {
            hideToolBar();
        }
        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A new adapter is built on every load, so earlier rows are replaced as a whole.
        mRecyclerView.setAdapter(mListItemTwoRowsRecyclerAdapter = new MarketsListRecyclerAdapter(mListItemTwoRowsList, this));
    }

    private void loadMarkets() {
        // While a load is in flight, further calls, such as a refresh, return at once.
        if (isRunning()) {
            return;
        }
        // Marks the widget busy before the request; the listener's done() later calls the widget's
        // done(), pairing with this call.
        running();
        // The click listener given to WidgetResponseListener calls loadMarkets again, which gives
        // the listener a way to retry.
        MarketService.getMarketIndexes(new WidgetResponseListener<MarketIndex[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMarkets();
            }
        })
        {
            @Override
            public void success(MarketIndex[] validMarkets) {
                // Replaces the previous array, so a refresh that returns fewer markets also
                // shortens the list.
                mMarkets = validMarkets;
                onMarketsLoaded();
            }

            @Override
            public void done() {
                // Runs the listener's own done() before the widget's.
                super.done();
                MarketsWidget.this.done();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadMarkets();
    }

    @Override
    public void onMarketSelected(MarketIndex marketModel, int currentState) {
        // The currentState value from the adapter is not used here.
        startActivity(MarketOverviewActivity.getLauncherIntent(getContext(), marketModel));
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Builds one action that opens the full markets screen, labelled with the widget title;
        // its overview count is -1 for any overview.
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add( new WidgetAction(){
            @Override
            public Intent getAction() {return MarketsActivity.getLauncherIntent(context);}
            @Override
            public CharSequence getlabel() {return context.getResources().getString(getTitleResourceId());}
            @Override
            public int getOverviewCount(Overview overview) {return -1;}
        });
        return actions;
    }

    @Override
    protected boolean isSecure() {return false;}

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {return true;}

    @Override
    public void onRetry() {}

    public interface State {
        MarketsListRecyclerAdapter.MarketListItem getMarketListItem(Context context, MarketIndex marketModel);
    }

    /**
     * Builds a market row. The name, in bold, becomes startTop. The intraday change, as a bold
     * signed percentage colored by its factor, becomes endTop. The localized value becomes
     * endBottom, and the country's flag becomes the icon.
     */
    public static class DefaultState implements State {

        @Override
        public MarketsListRecyclerAdapter.MarketListItem getMarketListItem(Context context, MarketIndex marketModel) {
            CharSequence top = new StyledText(marketModel.getName()).makeBold();
            // Expects the index to carry an intraday change, a value and a country code, since
            // each is read without a check.
            int moneyColor = ColorHelper.getFactorColor(context, marketModel.getIntradayChange().getFactor());
            CharSequence bottom = new StyledText(marketModel.getIntradayChange().getFactor().getLocalizedWithPercentAndPlus()).makeBold().setColor(moneyColor);
            CharSequence startBottom = new StyledText(marketModel.getValue().getLocalizedValue());
            int iconResourceId = DrawableFlags.getFlagResource(marketModel.getCountryCode().getIsoCountryCode());
            return new MarketsListRecyclerAdapter.MarketListItem(
                    top,
                    bottom,
                    iconResourceId,
                    startBottom,
                    marketModel);
        }
    }
}
