/*
 * Feeds a RecyclerView with three kinds of rows: market rows, a loading/retry footer and a
 * header-style divider. Each position's kind comes from its MarketListItem's type. The type picks
 * the layout inflated in onCreateViewHolder and the views the holder looks up, so a holder's
 * viewType must match the layout it was built from. onBindViewHolder then fills only the views
 * that kind has. User actions leave the adapter through Callback: tapping a market row reports its
 * MarketIndex, and the footer's retry button asks for a reload.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.MarketIndex;

import java.io.Serializable;
import java.util.List;

public class MarketsListRecyclerAdapter  extends RecyclerView.Adapter<MarketsListRecyclerAdapter.ListItemTwoRowsViewHolder>{

    /**
     * Footer states read by the loader row: loading shows the progress view, error shows the retry
     * button, and loaded hides the whole footer row.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;
    /**
     * Starts in the loading state, so a loader row shows its progress view while this value stays
     * STATE_LOADING.
     */
    private int sharedAgreementAccountState = STATE_LOADING;

    List<MarketListItem> listItemModel;
    final Callback callback;

    public MarketsListRecyclerAdapter(List<MarketListItem> listItemModel, Callback callback) {

        this.listItemModel = listItemModel;
        this.callback = callback;
    }

    @Override
     public int getItemViewType(int position) {
        // Returns the item's type constant, which RecyclerView passes back as viewType when it
        // creates a holder for this position.
        return listItemModel.get(position).type;
     }

    @Override
    public ListItemTwoRowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutContent;
        // The default case shares the market layout, so an unknown type gets a market row; the
        // holder then looks up no views, and onBindViewHolder binds nothing for it.
        switch (viewType) {
            case MarketListItem.TYPE_MARKET:
            default:
                layoutContent = R.layout.market_list_widget_item;
                break;
            case MarketListItem.TYPE_LOADER:
                layoutContent = R.layout.load_more_footer_with_retry;
                break;
            case MarketListItem.TYPE_DIVIDER:
                layoutContent = R.layout.account_shared_agreement_accounts_divider;
                break;
        }
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so its layout params apply.
        return new ListItemTwoRowsViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(layoutContent, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(ListItemTwoRowsViewHolder holder, int position) {
        final MarketListItem item = listItemModel.get(position);
        // Switches on the holder's own viewType rather than the item's; these match as long as
        // getItemViewType reported that item's type.
        switch (holder.viewType) {
            case MarketListItem.TYPE_DIVIDER:
                // Divider items must carry a non-null startTop, which becomes the header's first
                // line.
                holder.sharedAgreementGroup.setTextFirst(item.startTop.toString());
                break;

            case MarketListItem.TYPE_LOADER:
                // The loading and error branches each set both the progress and button visibility,
                // because a recycled footer row may still show the other state's views.
                if (sharedAgreementAccountState == STATE_LOADING) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.loadMoreProgress.setVisibility(View.VISIBLE);
                    holder.loadMoreButton.setVisibility(View.GONE);
                }
                else if (sharedAgreementAccountState == STATE_ERROR) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.loadMoreProgress.setVisibility(View.GONE);
                    holder.loadMoreButton.setVisibility(View.VISIBLE);
                    // A new listener is attached on every bind; it only forwards to
                    // Callback.onRetry and leaves any state change to the callback.
                    holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.onRetry();
                        }
                    });
                }
                else {
                    holder.itemView.setVisibility(View.GONE);
                }
                break;

            case MarketListItem.TYPE_MARKET:

                // A view can be missing from the inflated layout, so each one is checked for null
                // before it is filled.
                if (holder.startTop != null) {
                    holder.startTop.setText(item.startTop);
                }
                if (holder.endTop != null) {
                    holder.endTop.setText(item.endTop);
                }
                // An id of 0 or below means no icon, and the ImageView is left unchanged.
                if (holder.icon != null && item.iconResourceId > 0) {
                    holder.icon.setImageResource(item.iconResourceId);
                }
                if (holder.endBottom != null) {
                    holder.endBottom.setText(item.endBottom);
                }
                if (holder.timelinessIndicator != null) {
                    Context context = holder.timelinessIndicator.getContext();
                    // Defaults to the zero-change color and switches to the color for the intraday
                    // change factor when one exists; TimelinessHelper then builds the indicator
                    // from the market's delay, tinted with that color.
                    Integer indicatorColor = context.getResources().getColor(R.color.color_number_zero);
                    if (item.domainModel.getIntradayChange() != null) {
                        indicatorColor = ColorHelper.getFactorColor(context, item.domainModel.getIntradayChange().getFactor());
                    }
                    Drawable timelinessDrawable = TimelinessHelper.getTimelinessDrawable(
                            context,
                            item.domainModel.getDelay(),
                            indicatorColor
                    );
                    holder.timelinessIndicator.setImageDrawable(timelinessDrawable);
                }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the adapter can exist before any data does.
        return listItemModel == null ? 0 : listItemModel.size();
    }

    /**
     * Holds the view lookups for one row kind; fields that belong to other kinds stay null, which
     * is why onBindViewHolder checks them.
     */
    class ListItemTwoRowsViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final int viewType;
        private TextView startTop;
        private TextView endTop;
        private ImageView icon;
        private TextView endBottom;
        private ImageView timelinessIndicator;
        public HeaderTwoLine sharedAgreementGroup;
        public View loadMoreProgress;
        public View loadMoreButton;

        public ListItemTwoRowsViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;

            switch (viewType) {
                case MarketListItem.TYPE_MARKET:
                    startTop = (TextView) itemView.findViewById(R.id.listItemStartTop);
                    endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
                    icon = (ImageView) itemView.findViewById(R.id.listItemStartIcon);
                    endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
                    timelinessIndicator = itemView.findViewById(R.id.timelinessIndicator);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getAdapterPosition gives NO_POSITION when the row was removed or the
                            // data changed before the next layout, so such taps are dropped rather
                            // than indexing the list with -1.
                            int position = ListItemTwoRowsViewHolder.this.getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION)
                                return;
                            // Reads the item at tap time, so the current list entry is reported;
                            // -1 is passed as the currentState argument.
                            callback.onMarketSelected(
                                    listItemModel.get(position).domainModel,
                                    -1
                            );
                        }
                    });
                    break;

                case MarketListItem.TYPE_LOADER:
                    startTop = (TextView) itemView.findViewById(R.id.load_more_footer_text);
                    // The footer label is set once, at creation, so the callback must already
                    // supply a usable Context when holders are built.
                    startTop.setText(callback.getContext().getResources().getString(R.string.account_loadSharesAgreementAccounts_label));
                    loadMoreProgress = itemView.findViewById(R.id.loadMoreProgress);
                    loadMoreButton = itemView.findViewById(R.id.retryButton);
                    break;

                case MarketListItem.TYPE_DIVIDER:
                    sharedAgreementGroup = itemView.findViewById(R.id.header);
                    break;
            }
        }
    }

    /**
     * Row model: text parts, an optional icon resource and the source MarketIndex; type is fixed
     * at construction and decides the row kind.
     */
    public static class MarketListItem implements Serializable {

        public static final int TYPE_MARKET = 1;
        public static final int TYPE_LOADER = 2;
        public static final int TYPE_DIVIDER = 3;

        public CharSequence startTop;
        public CharSequence endTop;
        public int iconResourceId;
        public CharSequence endBottom;
        public int timelinessIndicator;
        public MarketIndex domainModel;
        private final int type;

        public MarketListItem(CharSequence startTop, CharSequence endTop, int iconResourceId, CharSequence endBottom, MarketIndex domainModel) {
            // The five-argument form always builds a market row.
            this(startTop, endTop, iconResourceId, endBottom, domainModel, TYPE_MARKET);
        }

        public MarketListItem(CharSequence startTop, CharSequence endTop, int iconResourceId, CharSequence endBottom, MarketIndex domainModel, int type) {
            this.startTop = startTop;
            this.endTop = endTop;
            this.iconResourceId = iconResourceId;
            this.endBottom = endBottom;
            this.domainModel = domainModel;
            this.type = type;
        }
    }

    /**
     * Implemented by the owner of the adapter: it supplies a Context for resources, receives
     * market taps and handles retry taps.
     */
    interface Callback {

        Context getContext();

        void onMarketSelected(MarketIndex marketModel, int currentState);

        void onRetry();
    }
}
