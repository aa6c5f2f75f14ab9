/*
 * Lets the user reorder RecyclerView rows by dragging vertically and dismiss them by swiping
 * horizontally, through ItemTouchHelper. A drag is passed to the adapter's onItemMoved with the
 * positions of both rows. A finished swipe is handed to the row's onItemSwiped. While a swipe is
 * in progress, onChildDraw slides and fades the row's swipe view and fades in its action view.
 * Drags are refused until setSwipeAndDragRecyclerAdapter has been called, and setSwipeEnabled can
 * switch swiping off at any time.
 */
package dk.daldelia.android.investment.favorites;

import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Stays null until setSwipeAndDragRecyclerAdapter is called; while it is null, onMove returns
     * false, so ItemTouchHelper treats each drag step as rejected.
     */
    private SwipeAndDragRecyclerAdapter mSwipeAndDragRecyclerAdapter;

    /**
     * Package-private and true by default; it only blocks swipes, because drags do not consult it.
     */
    boolean mSwipeEnabled = true;

    public SwipeToDeleteItemTouchHelperCallback() {
        // Drag vertically, swipe horizontally in either direction
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    public void setSwipeAndDragRecyclerAdapter(SwipeAndDragRecyclerAdapter swipeAndDragRecyclerAdapter) {
        mSwipeAndDragRecyclerAdapter = swipeAndDragRecyclerAdapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        Log.d("SimpleCallback", "onMove");
        // Returning true tells ItemTouchHelper that the adapter accepted the move for this step of
        // the drag.
        if (mSwipeAndDragRecyclerAdapter != null) {
            mSwipeAndDragRecyclerAdapter.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping needs both this flag and the superclass check.
        return mSwipeEnabled && super.isItemViewSwipeEnabled();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        Log.d("SimpleCallback", String.format("onSwiped swipeDir: %s", swipeDir));
        // Reset Swiped view so it goes fully away
        if (viewHolder instanceof SwipeItemViewHolder) {
            Log.d("SimpleCallback", String.format("onSwiped swipeview GONE"));
            ((SwipeItemViewHolder) viewHolder).onItemSwiped();
        }
    }

    /**
     * Move action and swipe-away label views visible during swipe animation.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Custom drawing applies only to swipes on holders that expose a swipe view and an action
        // view. Drags and other holders fall through to the default drawing, which translates the
        // whole item view.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof SwipeItemViewHolder) {
            SwipeItemViewHolder swipeItemViewHolder = (SwipeItemViewHolder) viewHolder;
            View swipeView = swipeItemViewHolder.getSwipeView();
            View actionView = swipeItemViewHolder.getActionView();

            Log.d("SimpleCallback", String.format("onChildDraw dx: %s, swipeView.getWidth: %s", dX, swipeView.getWidth()));

            // Fade out the swiping view as it moves away
            float alpha = 1.0f - Math.abs(dX) / swipeView.getWidth();
            // For example, dX = -270 on a view 1080 wide gives an alpha of 1 - 0.25 = 0.75 here
            // and 0.25 for the action view. At a full-width swipe the row becomes fully
            // transparent.
            swipeView.setAlpha(alpha);

            // Move actual item view
            swipeView.setTranslationX(dX);

            // Adjust alpha of indication view
            actionView.setAlpha(1.0f - alpha);
        } else {
            // Default drawing, used for drags and for holders that are not SwipeItemViewHolder.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }
}
