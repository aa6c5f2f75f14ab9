/*
 * Drives a RecyclerView whose header rows expand to show child rows and collapse to hide them. All
 * rows live in one flat list of (view type, model) pairs, where an expanded header is immediately
 * followed by its item entries, and every adapter callback indexes into that list. A click on a
 * header asks the subclass for its children via getChildren and inserts them after it, or removes
 * the run of items after it, then turns its expand/collapse arrow; a click on an item goes to the
 * OnItemSelectedListener. Subclasses supply the view holders and the binding for each row kind.
 */
package dk.daldelia.android.wallet;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter which supports a recyclerview with expandable groups
 *
 * @param <H> Header model class
 * @param <I> Item model class
 */
abstract class AbstractWidgetExpandableListAdapter<H, I, H_VH extends AbstractWidgetExpandableListAdapter.AbstractHeaderViewHolder, I_VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemClickListener.OnItemClickListener {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private OnItemSelectedListener<I> mOnItemSelectedListener;
    // List containing header and subitem entries
    private List<Pair<Integer, Object>> mItems = new ArrayList<>();
    /**
     * One animation instance shared by all headers; it turns the arrow from 180 to 0 degrees
     * around its centre in 200 ms at constant speed.
     */
    private RotateAnimation rotateAnimation;

    /**
     * @param headerModels List of headers which exists each belonging to an subitems array/list
     */
    AbstractWidgetExpandableListAdapter(List<H> headerModels) {
        // Add headers to list
        for (H headerModel : headerModels) {
            mItems.add(new Pair<>(VIEW_TYPE_HEADER, headerModel));
        }

        rotateAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(200);
    }

    void addHeaderItem(H headerModel) {
        mItems.add(new Pair<>(VIEW_TYPE_HEADER, headerModel));
        // The header is appended collapsed, so only that last position is reported as inserted.
        notifyItemInserted(mItems.size() - 1);
    }

    void removeHeaderItem(H headerModel) {
        int i;
        for (i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).second.equals(headerModel)) {
                break;
            }
        }

        if (i >= mItems.size()) {
            return;
        }

        // Removes the header, then the run of item rows that shifted into its index. For [H0, H1,
        // I, I, H2] and H1, i is 1, counter ends at 3, and positions 1 to 3 are reported removed.
        mItems.remove(i);
        int counter = 1;

        while (i < mItems.size() && mItems.get(i).first == VIEW_TYPE_ITEM) {
            mItems.remove(i);
            counter++;
        }
        notifyItemRangeRemoved(i, counter);
    }

    @Override
    public void onItemClick(View view, int position) {
        Pair<Integer, Object> entry = mItems.get(position);

        // Clicked item is not a header -> just call the listener and return
        if (entry.first == VIEW_TYPE_ITEM) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(view, (I) entry.second);
            }
            return;
        }

        // Looked up inside the clicked row, so every header layout must contain this id.
        ImageView expandCollapseImage = view.findViewById(R.id.expand_collapse_imageview);

        // If there are items belonging to this header -> remove them from list
        if (position + 1 < mItems.size() && mItems.get(position + 1).first == VIEW_TYPE_ITEM) {

            // Collapse header -> remove subitems
            removeItems(position);
            // Change image
            expandCollapseImage.setRotation(0);
        } else {

            // Expand header -> add subitems
            addChildren(position, (H) entry.second);
            // Change image
            expandCollapseImage.setRotation(180);
        }
        // Plays on top of the fixed rotation just set, so the arrow swings a half turn into its
        // final position either way.
        expandCollapseImage.startAnimation(rotateAnimation);
    }

    @Override
    public void onLongItemClick(View view, int position) {
        // NOP
    }


    private void addChildren(int headerIndex, H headerModel) {
        List<I> itemModels = getChildren(headerModel);

        // A header without children stays collapsed and the list is unchanged; the next click asks
        // again.
        if (itemModels.size() == 0) {
            return;
        }

        for (int i = 0; i < itemModels.size(); i++) {
            // Children go directly after the header in order: a header at 2 with three children
            // puts them at 3, 4 and 5 and reports three inserted rows starting at 3.
            mItems.add(headerIndex + 1 + i, new Pair<Integer, Object>(VIEW_TYPE_ITEM, itemModels.get(i)));
        }
        notifyItemRangeInserted(headerIndex + 1, itemModels.size());
    }

    private void removeItems(int headerIndex) {
        int counter = 0;
        // Always deletes at headerIndex + 1 because the following rows shift down after each
        // removal; stops at the list end or the next header.
        while (mItems.size() > headerIndex + 1 && mItems.get(headerIndex + 1).first == VIEW_TYPE_ITEM) {
            counter++;
            mItems.remove(headerIndex + 1);
        }
        notifyItemRangeRemoved(headerIndex + 1, counter);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Pair<Integer, Object> entry = mItems.get(position);
        if (entry.first == VIEW_TYPE_HEADER) {
            // These unchecked casts rely on the type tag in each pair matching the model stored
            // with it.
            onBindHeaderViewHolder((H_VH) holder, (H) entry.second);
        } else {
            onBindItemViewHolder((I_VH) holder, (I) entry.second);
        }
        holder.itemView.setTag(position);
    }

    /**
     * @param headerModel Model data for header
     * @return List of model data for subitems
     */
    protected abstract List<I> getChildren(H headerModel);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent);
        } else {
            return onCreateItemViewHolder(parent);
        }
    }

    protected abstract H_VH onCreateHeaderViewHolder(ViewGroup parent);

    protected abstract I_VH onCreateItemViewHolder(ViewGroup parent);

    @Override
    public int getItemViewType(int position) {
        // The pair's type tag, 0 for header or 1 for item, is what onCreateViewHolder receives to
        // pick the holder kind.
        return mItems.get(position).first;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    protected abstract void onBindHeaderViewHolder(H_VH holder, H headerModel);

    protected abstract void onBindItemViewHolder(I_VH holder, I itemModel);

    public void setmOnItemSelectedListener(OnItemSelectedListener<I> mOnItemSelectedListener) {
        this.mOnItemSelectedListener = mOnItemSelectedListener;
    }

    interface OnItemSelectedListener<C> {
        void onItemSelected(View view, C item);
    }

    abstract static class AbstractHeaderViewHolder extends RecyclerView.ViewHolder {
        AbstractHeaderViewHolder(View headerView, ViewGroup parent) {
            // Wraps the subclass view in the shared header layout, which carries the expand arrow;
            // the header view goes in at index 0, before the layout's own children.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false));
            // Insert header view as first element in list item header layout
            ((ViewGroup) itemView).addView(headerView, 0);
            // Make header itself not clickable
            headerView.setClickable(false);
            // Clicks and background are left to the wrapping row.
            headerView.setBackground(null);
        }
    }
}
