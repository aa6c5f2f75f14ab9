/*
 * Dashboard widget that lists the user's favorite securities and refreshes their quotes. Loading
 * reads the favorites from the shared archive, groups them by source, and requests quotes once per
 * source; each response is merged into the list by id and the list is redrawn. Redrawing builds a
 * new adapter whose size and gestures depend on the layout state: at most three static rows in the
 * widget, every favorite with swipe-to-remove and drag-to-reorder in full screen. Removals and
 * moves from the adapter go back to the archive, and archive change notifications trigger a
 * reload.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesWidget extends AbstractWidget implements FavoritesListRecyclerAdapter.Callback, OnFavoritesChanged {

    private static final String TAG = FavoritesWidget.class.getSimpleName();
    /**
     * Bundle key for the favorites list kept across instance state saves.
     */
    private static final String DATA_FAVORITES = FavoritesWidget.class.getName() + ".DATA_FAVORITES";

    /**
     * Upper bound on rows shown in the compact widget layout.
     */
    private static final int FAVORITES_LIST_SIZE_STATE_WIDGET = 3;

    private RecyclerView mRecyclerView;
    /**
     * Current favorites in display order; indices here match adapter positions and the indices
     * sent to the archive on moves.
     */
    private ArrayList<SecurityModel> mSecurities;

    private MenuItem mMenuItemShowall;
    private ItemTouchHelper mItemTouchHelper;
    private SwipeToDeleteItemTouchHelperCallback mItemTouchCallback;

    public FavoritesWidget(String source, boolean isRestored, Map<String, Object> map) {
        super(source, isRestored, map);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.favorites_widget, container, false);
    }

    /**
     * The show-all item stays disabled until at least one favorite has been drawn.
     */
    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mMenuItemShowall = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
        if(mMenuItemShowall != null){
            mMenuItemShowall.setEnabled(false);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.favoritesListWidgetRecyclerView);

        mItemTouchCallback = new SwipeToDeleteItemTouchHelperCallback();
        // Starts with swiping off; onFavoritesLoaded decides the gesture setup for each layout.
        mItemTouchCallback.setSwipeEnabled(false);

        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
        // Disables nested scrolling so the list does not scroll on its own inside the widget
        // container.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // Restored favorites are only a placeholder: loadFavorites reloads them from the archive
        // unless a quote request is already running.
        if (savedInstanceState != null) {
            mSecurities = (ArrayList<SecurityModel>) savedInstanceState.getSerializable(DATA_FAVORITES);
        }

        loadFavorites();

        // Registered after the first load and removed in onDestroy, so archive changes reach only
        // a live widget.
        FavoritesArchive.registerOnFavoritesChanged(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FavoritesArchive.unregisterOnFavoritesChanged(this);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        loadFavorites();
    }


    @Override
    protected void onFullScreenLayout() {
        // Both layout switches redraw from the current list, because row count and gestures differ
        // between the two states.
        onFavoritesLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onFavoritesLoaded();
    }

    //region AbstractWidget
    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);

        // Requires the list to be serializable; it is the same list whose quote data was merged
        // in.
        outState.putSerializable(DATA_FAVORITES, mSecurities);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configuration) {
        // Available only when the configuration has an investment section with securities enabled;
        // a null configuration or section yields false.
        return configuration != null && configuration.getInvestment() != null ? configuration.getInvestment().isSecurity() : false;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isFavorites();
    }

    //endregion

    private int getTitleResourceId() {
        return R.string.investment_favorite_title;
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.favorites_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_full_screen)
                {
                    // In the widget layout this switches to full screen and retitles the item to
                    // offer the way back; otherwise it does the reverse. Returning false leaves
                    // the click unconsumed.
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        item.setTitle(dk.daldelia.android.account.R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        item.setTitle(dk.daldelia.android.account.R.string.app_showAll_action);
                    }
                }

                return false;
            }
        };
    }

    /**
     * Rebuilds the whole adapter each time, so it can be called after every quote response or
     * layout change without tracking earlier state.
     */
    private void onFavoritesLoaded() {

        if (mSecurities != null && mSecurities.size() >= 1) {
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.VISIBLE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.GONE);

            if(mMenuItemShowall != null){
                mMenuItemShowall.setEnabled(true);
            }

            int showFavorites = FAVORITES_LIST_SIZE_STATE_WIDGET;
            int mode;

            // In the widget layout the touch helper is detached, so no swipe or drag reaches the
            // rows, and the list wraps its content.
            if (getLayoutState() != LAYOUT_STATE_FULL_SCREEN) {
                mode = FavoritesListRecyclerAdapter.MODE_STATIC;
                mItemTouchCallback.setSwipeEnabled(true);
                mItemTouchHelper.attachToRecyclerView(null);
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // With 5 favorites the widget shows 3; with 2 favorites it shows 2.
                if (mSecurities.size() < FAVORITES_LIST_SIZE_STATE_WIDGET) {
                    showFavorites = mSecurities.size();
                }
            } else {
                mode = FavoritesListRecyclerAdapter.MODE_MODIFYABLE;
                showFavorites = mSecurities.size();
                mItemTouchCallback.setSwipeEnabled(true);
                // Full screen sizes the list to the measured height of the widget container, so it
                // scrolls inside that space, and attaches the helper for swipe and drag.
                mRecyclerView.getLayoutParams().height = getWidgetContainerView().getMeasuredHeight();
                mRecyclerView.requestLayout();
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
            }

            List<FavoritesListRecyclerAdapter.FavoritesListItem> favoritesListItems = new ArrayList<>();
            for (int i = 0; i < showFavorites; i++) {
                    // Rows come from the first showFavorites entries in order, so row index equals
                    // list index for the callbacks.
                    favoritesListItems.add(new DefaultState().getFavoriteListItem(getContext(), mSecurities.get(i)));
            }

            FavoritesListRecyclerAdapter adapter = new FavoritesListRecyclerAdapter(
                    favoritesListItems,
                    FavoritesWidget.this,
                    mode);

            // The touch callback must get the new adapter, or swipe and move events would go to
            // the previous one.
            mItemTouchCallback.setSwipeAndDragRecyclerAdapter(adapter);

            mRecyclerView.setAdapter(adapter);
        } else {
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing while a quote request is marked running; an empty or null archive list skips
     * the network and shows the no-content message directly.
     */
    private void loadFavorites() {
        if (!isRunning()) {
            mSecurities = FavoritesArchive.getInstance().getFavorites();
            if (mSecurities != null && mSecurities.size() > 0) {
                running();
                addQuoteData(mSecurities);
            }
            else {
                onFavoritesLoaded();
            }
        }
    }


    /**
     * Groups favorites by source because quotes are requested per source; for favorites from
     * sources A, B and A this gives two groups and two requests.
     */
    private void addQuoteData(ArrayList<SecurityModel> securities) {
        if (securities == null || securities.size() == 0)
            return;

        HashMap<String, ArrayList<SecurityModel>> sourceList = new HashMap<>();

        for (SecurityModel securityModel : securities) {
            // Creates the bucket on first sight of a source; a null source is a valid HashMap key
            // and forms its own group.
            if (!sourceList.containsKey(securityModel.getSource())) {
                sourceList.put(securityModel.getSource(), new ArrayList<SecurityModel>());
            }

            sourceList.get(securityModel.getSource()).add(securityModel);
        }

        addQuoteData(sourceList);
    }


    private void addQuoteData(HashMap<String, ArrayList<SecurityModel>> sourceList) {
        if (sourceList == null || sourceList.size() == 0)
            return;

        // Each source gets its own request with only that source's ids; responses may arrive in
        // any order.
        for (Map.Entry<String, ArrayList<SecurityModel>> entry : sourceList.entrySet()) {
            ArrayList<String> securityIds = new ArrayList<>();

            for (SecurityModel securityModel : entry.getValue()) {
                securityIds.add(securityModel.getId());
            }

            SecuritySearchService.getQuotes(new AbstractResponseListener<SecurityModel[]>(this) {
                @Override
                public void success(SecurityModel[] securityDetailsModels) {
                    // Every successful response redraws the list, so with several sources the list
                    // is redrawn once per response.
                    setQuoteData(securityDetailsModels);
                }

                @Override
                public void done() {
                    super.done();
                    // Clears the widget's running state as well as the listener's, so later
                    // reloads are not blocked.
                    FavoritesWidget.this.done();
                }

                @Override
                public void error(NetworkError response, SecurityModel[] securityDetailsModels) {
                    super.error(response, securityDetailsModels);
                    // On a failed request the list is still drawn with whatever quote data it
                    // already has.
                    onFavoritesLoaded();
                }
            }, entry.getKey(), securityIds);

        }
    }


    /**
     * Matches by id and copies quote data into the stored models in place; if an id occurs twice
     * in the favorites, both entries are updated.
     */
    private void setQuoteData(SecurityModel[] securityDetailsModels) {
        if (securityDetailsModels != null) {
            for (SecurityModel model1 : securityDetailsModels) {
                for (SecurityModel model2 : mSecurities) {
                    if (model2.getId().equals(model1.getId())) {
                        model2.setQuoteData(model1);
                    }
                }
            }
        }

        onFavoritesLoaded();
    }

    @Override
    public void onFavoriteSelected(SecurityModel model) {
        startActivity(SecurityDetailsActivity.getLauncherIntent(getContext(), model, null));
    }

    @Override
    public void onFavoriteRemoved(SecurityModel model) {
        FavoritesArchive.getInstance().deleteFavorite(model);
    }

    @Override
    public void onFavoriteMoved(int sourcePosition, int targetPosition) {
        Log.d(TAG, String.format("onFavoriteMoved sourcePosition: %s, targetPosition: %s", sourcePosition, targetPosition));
        // Uses the adapter's positions, which match the archive order because the rows were built
        // from the archive list in order.
        FavoritesArchive.getInstance().swapElements(sourcePosition, targetPosition);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The helper exists once the widget is created, but only the full-screen layout has it
        // attached to the list.
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onFavoriteChanged() {
        // Defers the reload through mHandler rather than calling it from the notifying code
        // directly.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFavorites();
            }
        });
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<>();
        widgetActions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return FavoriteListActivity.getLauncherIntent(context);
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
        return widgetActions;
    }

    public interface State {
        FavoritesListRecyclerAdapter.FavoritesListItem getFavoriteListItem(Context context, SecurityModel securityModel);
    }

    /**
     * Builds a row with the bold name at start-top, the bold value with currency at end-top, the
     * ISIN at start-bottom and the colored percent change at end-bottom.
     */
    public static class DefaultState implements FavoritesWidget.State {
        @Override
        public FavoritesListRecyclerAdapter.FavoritesListItem getFavoriteListItem(Context context, SecurityModel securityModel) {
            // A null security gives a row with no texts and no descriptions.
            if (securityModel == null) {
                return new FavoritesListRecyclerAdapter.FavoritesListItem(null, null, null, null, securityModel);
            }

            // A missing name shows an empty string instead of leaving the start-top view unset.
            CharSequence name =  securityModel.getName() != null ? new StyledText(securityModel.getName()).makeBold() : "";

            CharSequence valueText = "";
            String valueContentDescription = null;
            String isinContentDescription = null;
            String changeContentDescription = null;

            if (securityModel.getValue() != null) {
                valueText = new StyledText(securityModel.getValue().getLocalizedValueWithCurrency()).makeBold();
                // The description prefixes the label to the value's plain text, so screen readers
                // announce the amount with its label.
                valueContentDescription = context.getResources().getString(R.string.transactionDetails_amount_label) + " " + valueText.toString();
            }

            StyledText isin = new StyledText(securityModel.getIsin());
            isinContentDescription = context.getResources().getString(R.string.investment_isin_contentDescription) + " " + isin.toString();

            StyledText change = null;
            int changeColor;
            if (securityModel.getIntradayChange() != null) {
                changeColor = ColorHelper.getFactorColor(context, securityModel.getIntradayChange().getFactor());
                // The change text uses the same factor color as the timeliness indicator in the
                // adapter, keeping the two tints consistent.
                change = new StyledText(securityModel.getIntradayChange().getFactor().getLocalizedWithPercent()).makeBold().setColor(changeColor);
                changeContentDescription = context.getResources().getString(R.string.investment_change_contentDescription) + " " + change.toString();
            }

            // Arguments follow the text-then-description order of the nine-argument constructor.
            return new FavoritesListRecyclerAdapter.FavoritesListItem(
                    name, null,
                    valueText, valueContentDescription,
                    isin, isinContentDescription,
                    change, changeContentDescription,
                    securityModel);
        }
    }

}
