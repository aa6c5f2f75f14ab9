/*
 * Shows a list of favorite securities as two-row items and handles swipe, drag and tap gestures on
 * them. Each item is wrapped in a holder that carries a selected flag; a swiped item is selected,
 * which hides its data row and shows its action row with remove and cancel buttons. Taps,
 * removals, drags and moves are forwarded to a Callback so the owner can open details or update
 * stored favorites. The mode chosen at construction decides whether the reorder handle is shown
 * and whether a long press vibrates.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.SecurityModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also implements the swipe/drag hooks, so an item touch helper given this adapter can report
 * moves through onItemMoved.
 */
public class FavoritesListRecyclerAdapter extends RecyclerView.Adapter<FavoritesListRecyclerAdapter.ListItemTwoRowsViewHolder> implements  SwipeAndDragRecyclerAdapter {

    /**
     * Passed to the constructor; only MODE_MODIFYABLE shows the reorder handle and vibrates on
     * long press, and any other value behaves like the static mode.
     */
    public static final int MODE_STATIC = 1;
    public static final int MODE_MODIFYABLE = 2;
    private int mMode;


    /**
     * One wrapper per displayed item, in display order; positions reported by RecyclerView index
     * straight into this list.
     */
    private List<SwipeAdapterDataHolder<FavoritesListItem>> mListItemModel;

    /**
     * Pairs an item with a per-row selected flag that lives in the adapter, not in the view, so it
     * survives view recycling.
     */
    private static class SwipeAdapterDataHolder<T> {
        private boolean isSelected;
        final T data;

        private SwipeAdapterDataHolder(T object) {
            data = object;
        }

        public T getData() {
            return data;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }

    /**
     * A null list yields an empty adapter; the given list is not kept, its elements are copied
     * into new wrappers that all start unselected.
     */
    public FavoritesListRecyclerAdapter(List<FavoritesListItem> items, Callback callback, int mode) {
        mCallback = callback;
        mListItemModel = new ArrayList<>(items != null? items.size(): 0);
        mMode = mode;

        if(items != null)
        for(FavoritesListItem item: items) {
            mListItemModel.add(new SwipeAdapterDataHolder<>(item));
        }
    }

    @Override
    public ListItemTwoRowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListItemTwoRowsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorites_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ListItemTwoRowsViewHolder holder, int position) {
        final SwipeAdapterDataHolder<FavoritesListItem> swipeAdapterDataHolder = mListItemModel.get(position);

        final FavoritesListItem item = swipeAdapterDataHolder.getData();

        // Selected rows keep their data view hidden and the action view fully opaque, so the
        // remove/cancel buttons stay visible after rebinding.
        if(swipeAdapterDataHolder.isSelected()) {
            holder.dataView.setVisibility(View.INVISIBLE);
            holder.actionView.setAlpha(1);
        } else {
            // Views are recycled and a swipe may have left alpha or translation on the data view,
            // so an unselected row resets all three before showing.
            holder.dataView.setVisibility(View.VISIBLE);
            holder.dataView.setAlpha(1);
            holder.dataView.setTranslationX(0);
            holder.reorderItem.setVisibility(mMode == MODE_MODIFYABLE ? View.VISIBLE : View.GONE);
            holder.actionView.setAlpha(0);
        }

        // Each text view is filled only if the layout has it; a content description is set only
        // when the item provides one, otherwise the view keeps whatever it had.
        if(holder.startTop != null) {
            holder.startTop.setText(item.startTop);
            if(item.startTopDescription != null) {
                holder.startTop.setContentDescription(item.startTopDescription);
            }
        }
        if(holder.endTop != null) {
            holder.endTop.setText(item.endTop);
            if(item.endTopDescription != null) {
                holder.endTop.setContentDescription(item.endTopDescription);
            }
        }
        if(holder.startBottom != null) {
            holder.startBottom.setText(item.startBottom);
            if(item.startBottomDescription != null) {
                holder.startBottom.setContentDescription(item.startBottomDescription);
            }
        }
        if(holder.endBottom != null) {
            holder.endBottom.setText(item.endBottom);
            if(item.endBottomDescription != null) {
                holder.endBottom.setContentDescription(item.endBottomDescription);
            }
        }

        // The indicator is tinted by the sign and size of the intraday change factor, falling back
        // to the zero-change color when the security has no intraday change.
        if (holder.timelinessIndicator != null) {
            Context context = holder.timelinessIndicator.getContext();
            Integer defaultColor = context.getResources().getColor(R.color.color_number_zero);
            Integer color = item.domainModel.getIntradayChange() != null ? ColorHelper.getFactorColor(context, item.domainModel.getIntradayChange().getFactor()) : defaultColor;
            Drawable timelinessDrawable = TimelinessHelper.getTimelinessDrawable(context, item.domainModel.getDelay(), color);
            holder.timelinessIndicator.setImageDrawable(timelinessDrawable);
        }
    }

    @Override
    public int getItemCount() {
        return mListItemModel == null ? 0 : mListItemModel.size();
    }

    /**
     * Caches the row's views and wires all of its listeners once at creation; every listener reads
     * the current adapter position so it acts on the right wrapper after moves.
     */
    class ListItemTwoRowsViewHolder extends RecyclerView.ViewHolder implements SwipeItemViewHolder, View.OnLongClickListener {
        public final View itemView;
        public final View actionView;
        public final View dataView;

        public final View reorderItem;

        private TextView startTop;
        private TextView startBottom;
        private TextView endTop;
        private TextView endBottom;

        private ImageView timelinessIndicator;

        public ListItemTwoRowsViewHolder(View view) {
            super(view);

            itemView = view;

            actionView = view.findViewById(R.id.favoritesListItemActionView);
            dataView = view.findViewById(R.id.favoritesListItemDataView);

            startTop = view.findViewById(R.id.listItemStartTop);
            endTop = view.findViewById(R.id.listItemEndTop);

            startBottom = view.findViewById(R.id.listItemStartBottom);
            endBottom = view.findViewById(R.id.listItemEndBottom);

            timelinessIndicator = view.findViewById(R.id.timelinessIndicator);

            reorderItem = view.findViewById(R.id.iconReorder);
            reorderItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Masked action 0 is ACTION_DOWN, so a drag starts as soon as the handle is
                    // pressed; returning false leaves the event unconsumed.
                    if (MotionEventCompat.getActionMasked(event) == 0) {
                        if (mCallback != null) {
                            mCallback.onStartDrag(ListItemTwoRowsViewHolder.this);
                        }
                    }
                    return false;
                }
            });

            dataView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION appears while the row is being removed or rebound, and indexing
                    // the list with it would fail.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    final FavoritesListItem item = mListItemModel.get(position).getData();
                    mCallback.onFavoriteSelected(item.domainModel);
                }
            });

            dataView.setOnLongClickListener(ListItemTwoRowsViewHolder.this);

            view.findViewById(R.id.favoritesListItemActionRemoveFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the wrapper first and then notifies RecyclerView, and only after
                    // that tells the callback, which deletes the favorite from storage.
                    SwipeAdapterDataHolder<FavoritesListItem> item = mListItemModel.remove(getAdapterPosition());

                    notifyItemRemoved(getAdapterPosition());

                    if(item != null && item.getData() != null) {
                        mCallback.onFavoriteRemoved(item.getData().domainModel);
                    }
                }
            });

            view.findViewById(R.id.favoritesListItemCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag and rebinding restores the data view through the
                    // unselected branch of onBindViewHolder.
                    final int adapterPosition = getAdapterPosition();
                    mListItemModel.get(getAdapterPosition()).setSelected(false);
                    notifyItemChanged(adapterPosition);
                }
            });
        }

        @Override
        public View getSwipeView() {
            return dataView;
        }

        @Override
        public View getActionView() {
            return actionView;
        }

        /**
         * Called after a completed swipe; marking the row selected and rebinding leaves the action
         * view showing in place of the data.
         */
        @Override
        public void onItemSwiped() {
            final int adapterPosition = getAdapterPosition();
            mListItemModel.get(getAdapterPosition()).setSelected(true);
            notifyItemChanged(adapterPosition);
        }

        @Override
        public boolean onLongClick(View v) {
            // The 50 ms buzz is feedback only; returning false lets the long click fall through
            // without being consumed.
            if(mMode == MODE_MODIFYABLE) {
                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
            return false;
        }
    }

    /**
     * Collections.swap exchanges the two positions, which matches a move when the touch helper
     * reports one step at a time; the callback receives the same indices so stored order can
     * follow.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        Collections.swap(mListItemModel, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        mCallback.onFavoriteMoved(fromPosition, toPosition);

    }

    /**
     * Implemented by the owner; onStartDrag must begin a drag on the given holder, since the
     * adapter itself holds no touch helper.
     */
    interface Callback {
        void onFavoriteSelected(SecurityModel model);
        void onFavoriteRemoved(SecurityModel model);
        void onFavoriteMoved(int sourcePosition, int targetPosition);
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    private final Callback mCallback;


    /**
     * Holds the four display strings of a row plus optional accessibility descriptions for each;
     * the security is kept for callbacks and the timeliness tint.
     */
    static class FavoritesListItem implements Serializable {
        public CharSequence startTop;
        public CharSequence startBottom;
        public CharSequence endTop;
        public CharSequence endBottom;
        public SecurityModel domainModel;
        public int timelinessIndicator;

        public final CharSequence startTopDescription;
        public final CharSequence startBottomDescription;
        public final CharSequence endTopDescription;
        public final CharSequence endBottomDescription;

        /**
         * Arguments come in start-top, end-top, start-bottom, end-bottom order, unlike the field
         * order; all descriptions are left null.
         */
        public FavoritesListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, SecurityModel domainModel) {
            this.startTop = startTop;
            this.startBottom = startBottom;
            this.endTop = endTop;
            this.endBottom = endBottom;
            this.domainModel = domainModel;

            startTopDescription = null;
            startBottomDescription = null;
            endTopDescription = null;
            endBottomDescription = null;
        }

        /**
         * Each text is followed by its description; a null description leaves the view's existing
         * content description untouched when bound.
         */
        public FavoritesListItem(
                CharSequence startTop, CharSequence startTopDescription,
                CharSequence endTop, CharSequence endTopDescription,
                CharSequence startBottom, CharSequence startBottomDescription,
                CharSequence endBottom, CharSequence endBottomDescription,
                SecurityModel domainModel) {
            this.startTop = startTop;
            this.startBottom = startBottom;
            this.endTop = endTop;
            this.endBottom = endBottom;
            this.domainModel = domainModel;

            this.startTopDescription = startTopDescription;
            this.startBottomDescription = startBottomDescription;
            this.endTopDescription = endTopDescription;
            this.endBottomDescription = endBottomDescription;
        }
    }

}
