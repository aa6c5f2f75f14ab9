/*
 * RecyclerView adapter that inflates the one-row item layout, shows each model's start and end
 * text, and reports taps to a Callback with the tapped item and its position. The list is held by
 * reference, so later changes to it show only after the usual notify calls.
 */
package dk.daldelia.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.AbstractListItemOneRowModel;

import java.util.List;

public class WidgetListRecyclerAdapterOneRow<T extends AbstractListItemOneRowModel<?>> extends RecyclerView.Adapter<WidgetListRecyclerAdapterOneRow<T>.WidgetViewHolder> {
    private Callback callback;
    private List<T> items;

    public WidgetListRecyclerAdapterOneRow(List<T> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public WidgetListRecyclerAdapterOneRow<T>.WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_listitem_one_row, parent, false);
        return new WidgetViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WidgetListRecyclerAdapterOneRow<T>.WidgetViewHolder holder, int position) {
        AbstractListItemOneRowModel<?> model = (AbstractListItemOneRowModel) items.get(position);
        // These null checks let a layout that lacks one of the two ids still bind the other.
        if (holder.start != null)
            holder.start.setText(model.start);
        if (holder.end != null)
            holder.end.setText(model.end);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound and no click can reach items.
        return items == null ? 0 : items.size();
    }

    public interface Callback {
        <T extends AbstractListItemOneRowModel<?>> void onItemSelected(T model, int position);
    }

    /**
     * Inner rather than static, so the click listener can read the adapter's items and callback.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder {
        private TextView start;
        private TextView end;

        public WidgetViewHolder(View view) {
            super(view);
            start = itemView.findViewById(R.id.listItemStart);
            end = itemView.findViewById(R.id.listItemEnd);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes when the holder was removed or its position is pending a
                    // layout; returning here avoids items.get(-1).
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    callback.onItemSelected(items.get(position), position);
                }
            });
        }
    }
}
