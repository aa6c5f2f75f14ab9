/*
 * Base RecyclerView adapter for drop targets. It picks up a view-holder-created listener when it
 * is attached to a RecyclerView that implements that listener interface, and keeps it in a
 * protected field for subclasses.
 */
package dk.daldelia.android.ui.dragdrop;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DropzoneRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public static final int DROP_DATA_TAG_ID = 16;

    public interface OnDropTargetViewholderCreatedListener {
        void onDropTargetCreated(RecyclerView.ViewHolder dropTarget);
    }

    protected OnDropTargetViewholderCreatedListener mOnDropTargetViewholderCreatedListener;

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // If the RecyclerView does not implement the interface, the field keeps its previous
        // value, which starts as null.
        if (recyclerView instanceof OnDropTargetViewholderCreatedListener) {
            mOnDropTargetViewholderCreatedListener = (OnDropTargetViewholderCreatedListener)recyclerView;
        }
    }
}
