/*
 * Drives a sectioned search result list: groups of rows (header, security, load-more) are kept in
 * insertion order and flattened on demand into adapter positions. Each group carries its own
 * query, so a load-more click can report which group and which search to continue. Security rows
 * first show whatever quotes the model already holds, then ask the quotes loader for fresh ones
 * when the last load is older than the caching window, writing results back into the model.
 * Scrolling pauses the loader while the list settles, and onDestroy keeps late loader results from
 * updating models.
 */
package dk.daldelia.android.investment.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityRecyclerAdapter extends RecyclerView.Adapter<SecurityRecyclerAdapter.SearchViewHolder> {

    /**
     * Set by onDestroy and checked in the loader callbacks; once true, arriving quote results are
     * dropped instead of written into the models.
     */
    private boolean mDestroyed;

    public void onDestroy() {
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Quote freshness window in milliseconds (20 seconds); rows whose quotes are older than this
     * are reloaded on bind.
     */
    public static final int QUOTES_CACHING_TIME = 20 * 1000;
    private static final String TAG = SecurityRecyclerAdapter.class.getSimpleName();

    /**
     * One section of the list: the security type it belongs to, its rows in the map's iteration
     * order, and the search query that produced it, which is passed back on load-more.
     */
    public static class RecyclerGroupItem {
        final SecurityType mGroup;
        final Map<String, RecyclerListItem> mListItemsMap;
        final String mQuery;

        public RecyclerGroupItem(SecurityType group, Map<String, RecyclerListItem> map, String query) {
            mGroup = group;
            mListItemsMap = map;
            mQuery = query;
        }
    }

    /**
     * A single row; its type selects the view holder layout and should be one of the three TYPE
     * constants, since any other value falls back to the data layout.
     */
    public static class RecyclerListItem {

        public static final int TYPE_DATA = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_LOADMORE = 2;

        public static RecyclerListItem createHeaderType(String header) {
            return new RecyclerListItem(TYPE_HEADER, header, null);
        }

        public static RecyclerListItem createLoadmoreType(String loadingText, String labelLoadMore) {
            return new RecyclerListItem(TYPE_LOADMORE, loadingText, null, labelLoadMore);
        }

        private final int type;

        private final SecurityModel data;

        private final String label;

        private final String labelLoadMore;

        /**
         * Mutable flag read on bind to show the spinner instead of the load-more button; it only
         * affects load-more rows.
         */
        private boolean running;

        private RecyclerListItem(int type, String text, SecurityModel data) {
            this(type, text, data, null);
        }

        private RecyclerListItem(int type, String label, SecurityModel data, String labelLoadMore) {
            this.type = type;
            this.label = label;
            this.data = data;
            this.labelLoadMore = labelLoadMore;
        }

        /**
         * Builds a data row with no label; the model must be non-null because binding reads its
         * fields directly.
         */
        public RecyclerListItem(SecurityModel permit) {
            this(TYPE_DATA, null, permit);
        }

        public int getType() {
            return type;
        }

        public SecurityModel getData() {
            return data;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

    }

    /**
     * Implemented by the hosting screen; onLoadMore gets the section's type, the load-more row
     * that was clicked and that section's query.
     */
    interface Callback {

        void onLoadMore(SecurityType group, RecyclerListItem step, String query);

        void onSecuritySelected(SecurityModel security);

    }

    /**
     * Sections keyed by name; the LinkedHashMap keeps sections in first-insertion order, and
     * putting an existing key replaces its section in place without moving it.
     */
    private final Map<String, RecyclerGroupItem> items;
    private final Callback mCallback;
    private final SecuritySearchService.QuotesLoader mQuotesLoader;

    public SecurityRecyclerAdapter(Callback callback) {
        mCallback = callback;
        items = new LinkedHashMap<>();
        mQuotesLoader = SecuritySearchService.getQuotesLoader();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Pauses quote polling only while the list is in the settling state; dragging and idle
        // both resume it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(TAG, String.format("scroll settling: %s, idle: %s, dragging: %s", newState == RecyclerView.SCROLL_STATE_SETTLING, newState == RecyclerView.SCROLL_STATE_IDLE, newState == RecyclerView.SCROLL_STATE_DRAGGING));
                // scroll is settling, we do not want to poll for quotes if list is moving, pause our worker during scrolling
                mQuotesLoader.setPauseWork(newState == RecyclerView.SCROLL_STATE_SETTLING);
            }
        });
    }

    /**
     * Ignores a null section; with clearCompleteList the new section becomes the only one. Always
     * triggers a full redraw rather than a ranged change notification.
     */
    public void setGroupData(String key, RecyclerGroupItem recyclerGroupItem, boolean clearCompleteList) {
        if (recyclerGroupItem == null)
            return;

        if (clearCompleteList)
            items.clear();

        items.put(key, recyclerGroupItem);
        notifyDataSetChanged();
    }

    /**
     * Keys the section by its type's enum name, so a second section of the same type replaces the
     * first; sections without a type are ignored.
     */
    public void setGroupData(RecyclerGroupItem recyclerGroupItem) {
        if (recyclerGroupItem == null || recyclerGroupItem.mGroup == null)
            return;

        setGroupData(recyclerGroupItem.mGroup.name(), recyclerGroupItem, false);
    }

    public void clearGroupData() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks sections in order, giving each the half-open range [start, start + size). With
     * sections of 3 and 5 rows, position 4 falls outside [0,3) and inside [3,8), so the second
     * section is returned; positions of 8 or more throw.
     */
    private RecyclerGroupItem getRecyclerGroup(int position) {

        Log.d(TAG, String.format("getItemCount(): %s, position: %s", getItemCount(), position));

        int startPos = 0;
        for (RecyclerGroupItem recyclerGroupItem : items.values()) {

            int endPos = startPos + recyclerGroupItem.mListItemsMap.size();
            if (position >= startPos && position < endPos)
                return recyclerGroupItem;

            // setup startPos for next iteration
            startPos = endPos;
        }

        throw new IllegalStateException("No mGroup found, position: [" + position + "] invalid");
    }

    /**
     * Flattens all sections into one list in section order; it is rebuilt on every call, so
     * getItem, getItemCount and getItemViewType each cost a full pass over all rows.
     */
    private List<RecyclerListItem> getAllItems() {

        List<RecyclerListItem> allItems = new ArrayList<>();

        for (RecyclerGroupItem recyclerGroupItem : items.values()) {
            allItems.addAll(recyclerGroupItem.mListItemsMap.values());
        }

        return allItems;
    }

    private RecyclerListItem getItem(int position) {
        return getAllItems().get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getAllItems().get(position).getType();
    }

    @Override
    public int getItemCount() {
        return getAllItems().size();
    }

    /**
     * The view type comes from getItemViewType, so it matches the row's TYPE constant; any other
     * value is treated as a data row.
     */
    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case RecyclerListItem.TYPE_HEADER: {
                return SecurityRecyclerAdapter.SearchViewHolder.createHeaderViewHolder(inflater.inflate(R.layout.trade_order_divider, parent, false), viewType);
            }
            case RecyclerListItem.TYPE_DATA: {
                return SecurityRecyclerAdapter.SearchViewHolder.createDataViewHolder(inflater.inflate(R.layout.security_search_list_item, parent, false), viewType);

            }
            case RecyclerListItem.TYPE_LOADMORE: {
                return SecurityRecyclerAdapter.SearchViewHolder.createLoaderViewHolder(inflater.inflate(R.layout.load_more_footer_with_retry, parent, false), viewType);
            }
            default:
                return SecurityRecyclerAdapter.SearchViewHolder.createDataViewHolder(inflater.inflate(R.layout.security_search_list_item, parent, false), viewType);
        }
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        // Dispatches on the type stored in the holder at creation rather than on the item, so the
        // holder's non-null part object lines up with the branch taken.
        switch (holder.getViewType()) {
            case RecyclerListItem.TYPE_HEADER:
                onBindHeaderViewHolder(holder, getItem(position), position);
                break;
            case RecyclerListItem.TYPE_LOADMORE:
                onBindLoaderViewHolder(holder, getItem(position), position);
                break;
            case RecyclerListItem.TYPE_DATA:
            default:
                onBindDataViewHolder(holder, getItem(position), position);
                break;
        }
    }

    /**
     * Wraps the divider layout, which is cast directly to HeaderOneLine, and tags the view with
     * DividerState.HIDE under the list decoration's tag id.
     */
    private static class SearchViewHolderTypeHeader {

        final HeaderOneLine header;

        public SearchViewHolderTypeHeader(View view) {
            header = (HeaderOneLine) view;
            view.setTag(InvestmentRecyclerListItemDecoration.getTagId(), InvestmentRecyclerListItemDecoration.DividerState.HIDE);
        }

    }

    /**
     * Views of a security row; loading and onLoadingDone switch between the progress indicator and
     * the quotes container so that only one of them is visible.
     */
    public static class SearchViewHolderTypeData {
        final TextView name;
        final ImageView favoriteIcon;
        final TextView isin;

        final TextView change;
        final TextView value;
        final ImageView timelinessIndicator;

        private final View quotesContainer;

        private final View progressIndicator;

        public SearchViewHolderTypeData(View view) {
            change = (TextView) view.findViewById(R.id.investment_search_list_item_change);
            timelinessIndicator = (ImageView) view.findViewById(R.id.timelinessIndicator);
            name = (TextView) view.findViewById(R.id.investment_search_list_item_name);
            favoriteIcon = (ImageView) view.findViewById(R.id.investment_favorite_icon);
            isin = (TextView) view.findViewById(R.id.investment_search_list_item_isin);
            value = (TextView) view.findViewById(R.id.investment_search_list_item_value);
            progressIndicator = view.findViewById(R.id.searchItemProgressIndicator);
            quotesContainer = view.findViewById(R.id.investment_search_list_quotes_container);
        }

        public void loading() {
            progressIndicator.setVisibility(View.VISIBLE);
            quotesContainer.setVisibility(View.GONE);
        }

        public void onLoadingDone() {
            progressIndicator.setVisibility(View.GONE);
            quotesContainer.setVisibility(View.VISIBLE);
        }
    }

    private static class SearchViewHolderTypeLoadMore {

        private final TextView loadingLabel;
        private final Button buttonLoadMore;
        private final View loadMoreProgress;
        private View.OnClickListener mOnClickListener;

        public SearchViewHolderTypeLoadMore(View view) {
            buttonLoadMore = (Button) view.findViewById(R.id.retryButton);
            // The internal listener switches to the spinner before calling the bound listener, and
            // does nothing until a listener has been bound.
            buttonLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        loading();
                        mOnClickListener.onClick(view);
                    }
                }
            });
            loadMoreProgress = view.findViewById(R.id.loadMoreProgress);
            loadingLabel = (TextView) view.findViewById(R.id.load_more_footer_text);
        }

        public void loading() {
            buttonLoadMore.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.VISIBLE);
        }

        public void pending() {
            buttonLoadMore.setVisibility(View.VISIBLE);
            loadMoreProgress.setVisibility(View.GONE);
        }

        private void setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }

    }

    /**
     * Rebinds the click listener on each bind because recycled holders receive a different item
     * and position. The position captured here is resolved to its section on click, which supplies
     * the group and query for the callback.
     */
    private void onBindLoaderViewHolder(SecurityRecyclerAdapter.SearchViewHolder holder, final RecyclerListItem recyclerListItem, final int position) {
        holder.searchViewHolderTypeLoadMore.loadingLabel.setText(recyclerListItem.label);
        holder.searchViewHolderTypeLoadMore.buttonLoadMore.setText(recyclerListItem.labelLoadMore);
        holder.searchViewHolderTypeLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerGroupItem recyclerGroupItem = getRecyclerGroup(position);
                mCallback.onLoadMore(recyclerGroupItem.mGroup, recyclerListItem, recyclerGroupItem.mQuery);
            }
        });

        // Restores the spinner or the button from the item's flag so that a recycled holder shows
        // the right state.
        if (recyclerListItem.isRunning()) {
            holder.searchViewHolderTypeLoadMore.loading();
        } else {
            holder.searchViewHolderTypeLoadMore.pending();
        }

    }

    private void onBindHeaderViewHolder(SecurityRecyclerAdapter.SearchViewHolder holder, RecyclerListItem recyclerListItem, int position) {
        holder.searchViewHolderTypeHeader.header.setTextFirst(recyclerListItem.label);
    }

    /**
     * Shows cached quotes immediately, then refreshes them when stale. Example: quotes loaded at
     * time T and bound at T + 25000 ms exceed the 20000 ms window, so the row shows progress and
     * reloads; a model that was never refreshed has load time 0 and always reloads.
     */
    private void onBindDataViewHolder(final SecurityRecyclerAdapter.SearchViewHolder holder, final RecyclerListItem recyclerListItem, int position) {
        final SecurityModel securityModel = recyclerListItem.getData();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSecuritySelected(securityModel);
                }
            }
        });

        holder.searchViewHolderTypeData.name.setText(securityModel.getName());
        holder.searchViewHolderTypeData.isin.setText(securityModel.getIsin());
        // Favorite state is looked up on every bind, so it reflects the archive at that moment.
        if (FavoritesArchive.getInstance().isFavorite(securityModel.getId())) {
            holder.searchViewHolderTypeData.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.searchViewHolderTypeData.favoriteIcon.setVisibility(View.GONE);
        }

        setQuotesData(holder, securityModel);

        if (System.currentTimeMillis() - securityModel.getTimeQuoteDataLoaded() > QUOTES_CACHING_TIME) {
            holder.searchViewHolderTypeData.loading();
            // The holder is passed to the loader alongside the model; results are written into the
            // shared model, so later binds within the window reuse them without loading.
            mQuotesLoader.loadQuotes(securityModel, holder, new SecuritySearchService.IQuotesLoaderListener<SecurityModel[]>() {
                @Override
                public void onException(Exception exception) {
                    holder.searchViewHolderTypeData.onLoadingDone();
                }

                @Override
                public void onCancelled(SecurityModel[] onCancelled) {
                    // Cancelled loads still store any returned quote in the model but leave the
                    // view, including its progress indicator, unchanged; the next bind shows the
                    // stored quote.
                    if (onCancelled != null && onCancelled.length >= 1 && !isDestroyed()) {
                        securityModel.setQuoteData(onCancelled[0]);
                    }
                }

                @Override
                public void onPostExecute(SecurityModel[] securityModels) {

                    // Only the first returned model is used; an empty, null or post-destroy result
                    // just hides the progress indicator and keeps the previous quote text.
                    if (securityModels != null && securityModels.length >= 1 && !isDestroyed()) {
                        securityModel.setQuoteData(securityModels[0]);
                        setQuotesData(holder, securityModel);
                    } else {
                        holder.searchViewHolderTypeData.onLoadingDone(); // loading is done, data are not valid
                    }
                }
            });
        }
    }

    /**
     * Fills the quote part of a data row from the model and makes it visible; a missing value
     * shows an ellipsis and a missing change hides the change text.
     */
    private void setQuotesData(SecurityRecyclerAdapter.SearchViewHolder holder, SecurityModel securityModel) {
        Context context = holder.itemView.getContext();

        holder.searchViewHolderTypeData.onLoadingDone(); // loading is done, data are valid

        // Set value and localized
        if (securityModel.getValue() != null) {
            holder.searchViewHolderTypeData.value.setText(securityModel.getValue().getLocalizedValueWithCurrency());
        } else {
            holder.searchViewHolderTypeData.value.setText("...");
        }

        // The indicator color falls back to the zero color when there is no intraday change; the
        // timeliness drawable combines that color with the delay.
        Integer nullIndicatorColor = context.getResources().getColor(R.color.color_number_zero);
        Integer indicatorColor = securityModel.getIntradayChange() != null ?
                ColorHelper.getFactorColor(context, securityModel.getIntradayChange().getFactor()) : nullIndicatorColor;
        Drawable indicatorDrawable = TimelinessHelper.getTimelinessDrawable(context, securityModel.getDelay(), indicatorColor);
        holder.searchViewHolderTypeData.timelinessIndicator.setImageDrawable(indicatorDrawable);

        TextView change = holder.searchViewHolderTypeData.change;
        if (securityModel.getIntradayChange() != null && securityModel.getIntradayChange().getFactor() != null) {
            // Positive factors get an explicit plus sign, e.g. factor 1.5 shows "+" before the
            // localized percent; zero and negative factors use the localized text unchanged.
            if (securityModel.getIntradayChange().getFactor().getFactor() <= 0) {
                change.setText(securityModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            } else {
                change.setText("+" + securityModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            }

            double factor = securityModel.getIntradayChange().getFactor().getFactor();
            int resColor = getTextColor(factor);
            change.setTextColor(context.getResources().getColor(resColor));
        }

        // The change is shown only when the change object and its factor both exist.
        if (securityModel.getIntradayChange() == null || securityModel.getIntradayChange().getFactor() == null) {
            change.setVisibility(View.GONE);
        } else {
            change.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Maps the sign of the factor to a color resource: below zero is negative, above zero is
     * positive, exactly zero is neutral.
     */
    private int getTextColor(double factor) {
        if (factor < 0) {
            return R.color.color_number_negative;
        }
        if (factor > 0) {
            return R.color.color_number_positive;
        }
        return R.color.color_number_zero;
    }

    /**
     * Uses the position as the id, so a row's id shifts whenever rows are inserted or removed
     * ahead of it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Exactly one of the three part holders is non-null, chosen by the factory used; code should
     * read only the part that matches getViewType.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        private WeakReference<AsyncTask> mWeakQuotesLoaderTask;

        private final int mViewType;
        private final SearchViewHolderTypeData searchViewHolderTypeData;
        private final SearchViewHolderTypeHeader searchViewHolderTypeHeader;
        private final SearchViewHolderTypeLoadMore searchViewHolderTypeLoadMore;

        public SearchViewHolder(View view, int viewType, SearchViewHolderTypeData searchViewHolderTypeData,
                                SearchViewHolderTypeHeader searchViewHolderTypeHeader,
                                SearchViewHolderTypeLoadMore searchViewHolderTypeLoadMore) {
            super(view);

            mViewType = viewType;
            this.searchViewHolderTypeData = searchViewHolderTypeData;
            this.searchViewHolderTypeHeader = searchViewHolderTypeHeader;
            this.searchViewHolderTypeLoadMore = searchViewHolderTypeLoadMore;
        }

        public static SecurityRecyclerAdapter.SearchViewHolder createHeaderViewHolder(View view, int viewType) {
            return new SearchViewHolder(view, viewType, null, new SecurityRecyclerAdapter.SearchViewHolderTypeHeader(view), null);
        }

        public static SecurityRecyclerAdapter.SearchViewHolder createDataViewHolder(View view, int viewType) {
            return new SearchViewHolder(view, viewType, new SecurityRecyclerAdapter.SearchViewHolderTypeData(view), null, null);
        }

        public static SecurityRecyclerAdapter.SearchViewHolder createLoaderViewHolder(View view, int viewType) {
            return new SearchViewHolder(view, viewType, null, null, new SecurityRecyclerAdapter.SearchViewHolderTypeLoadMore(view));
        }

        public int getViewType() {
            return mViewType;
        }

        public SearchViewHolderTypeData getSearchViewHolderTypeData() {
            return searchViewHolderTypeData;
        }

    }

}
