/*
 * RecyclerView adapter that inflates the two-row item layout, fills its four text views from each
 * ListItemModel, and reports taps to a Callback with the item and its adapter position. getItem
 * and setItem read and replace entries in the same list the adapter binds from.
 */
package dk.daldelia.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ListItemModel;

import java.util.List;

public class WidgetListRecyclerAdapterTwoRows<T extends ListItemModel<?>> extends RecyclerView.Adapter<WidgetListRecyclerAdapterTwoRows<T>.WidgetViewHolder> {
    private Callback callback;
    private List<T> items;

    public WidgetListRecyclerAdapterTwoRows(List<T> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public WidgetListRecyclerAdapterTwoRows<T>.WidgetViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_listitem_two_rows, parent, false);
        return new WidgetViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, int position) {
        ListItemModel<?> model = (ListItemModel) items.get(position);
        // Each field is set only if its id was found in the inflated layout, so a layout may omit
        // any of the four.
        if (holder.startTop != null)
            holder.startTop.setText(model.startTop);
        if (holder.endTop != null)
            holder.endTop.setText(model.endTop);
        if (holder.startBottom != null)
            holder.startBottom.setText(model.startBottom);
        if (holder.endBottom != null)
            holder.endBottom.setText(model.endBottom);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, but getItem and setItem still need a non-null list and a
        // position from 0 to size - 1.
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the entry without notifying the RecyclerView, so a shown row keeps its old text
     * until the caller calls a notify method such as notifyItemChanged.
     */
    public void setItem(int position, T item) {
        this.items.set(position, item);
    }

    public interface Callback {
        <T extends ListItemModel<?>> void onItemSelected(T model, int position);
    }

    /**
     * Looks up the four text views once per holder so binding does not search the view tree each
     * time; it is inner so clicks can read items and callback.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder {
        private TextView startTop;
        private TextView endTop;
        private TextView startBottom;
        private TextView endBottom;

        public WidgetViewHolder(View itemView) {
            super(itemView);
            startTop = itemView.findViewById(R.id.listItemStartTop);
            endTop = itemView.findViewById(R.id.listItemEndTop);
            startBottom = itemView.findViewById(R.id.listItemStartBottom);
            endBottom = itemView.findViewById(R.id.listItemEndBottom);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position can be NO_POSITION while an update is pending or after removal,
                    // and such clicks are dropped.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    callback.onItemSelected(items.get(position), position);
                }
            });
        }
    }
}
