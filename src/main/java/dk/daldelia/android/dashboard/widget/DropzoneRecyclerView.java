/*
 * A vertical RecyclerView that acts as a list of drop targets during drag and drop. While a drag
 * moves over it, the drag listener highlights the child row under the pointer. When the pointer is
 * in the top or bottom tenth of the view, the list scrolls toward the first or last item; anywhere
 * else, scrolling stops. On drop, the tag stored on the highlighted row under DROP_ZONE_DATA_ID
 * goes to the drop listener. On drag end, the highlight is cleared and the parent drag listener is
 * told. The layout manager and drag listener are installed in onFinishInflate, so an instance that
 * is never inflated from XML gets neither.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ResourceUtils;
import dk.daldelia.android.ui.dragdrop.DropzoneDragListener;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DropzoneRecyclerView extends RecyclerView implements DropzoneRecyclerAdapter.OnDropTargetViewholderCreatedListener {

    private static final String TAG = DropzoneRecyclerView.class.getSimpleName();

    /**
     * Private direction codes for startScrolling; any value other than DIRECTION_FORWARD scrolls
     * toward position 0.
     */
    private static final int DIRECTION_FORWARD = 1;
    private static final int DIRECTION_BACKWARD = 2;
    private List<ViewHolder> mDropTargets = new ArrayList<>();
    /**
     * Row backgrounds read from theme attributes: a row gets the active one while it is the
     * current drop target and the inactive one once it stops being it.
     */
    private final Drawable mBackgroundInactive;
    private final Drawable mBackgroundActive;
    /**
     * The row currently highlighted; null until a drag location finds a row, and reset to null on
     * ACTION_DRAG_ENDED.
     */
    private View mCurrentDropTarget;
    private DropzoneDropListener mDropzoneDropListener;
    private DropzoneDragListener.ParentDragListener mParentDragListener;

    public DropzoneRecyclerView(Context context) {
        this(context, null);
    }

    public DropzoneRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropzoneRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBackgroundInactive = ResourceUtils.getDrawableFromAttribute(context, R.attr.backgroundDropzoneInactive);
        mBackgroundActive = ResourceUtils.getDrawableFromAttribute(context, R.attr.backgroundDropzoneActive);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Nested scrolling is turned off, so this list's scrolling is not passed on to an
        // enclosing scrolling parent.
        ViewCompat.setNestedScrollingEnabled(this, false);

        // Replaces any layout manager set from XML with one whose smooth scroll moves at a fixed
        // rate per pixel, which startScrolling relies on.
        setLayoutManager(new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                int action = event.getAction();
                Log.d(TAG, String.format("mDropzoneRecyclerView onDrag action: %s", action));

                switch (action) {
                    case DragEvent.ACTION_DRAG_ENTERED: {

                        break;
                    }
                    case DragEvent.ACTION_DRAG_STARTED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION: {

                        //Edge area at the top and bottom that triggers scrolling
                        final float scrollArea = v.getHeight() * 0.10f;
                        // Example: for a 1000 px tall view, scrollArea is 100 and scrollRange is
                        // 900, so y above 900 scrolls forward, y below 100 scrolls backward, and
                        // anything in between stops scrolling.
                        float scrollRange = v.getHeight() - scrollArea;

                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, x: %s,y: %s, scrollRange: %s", event.getX(), event.getY(), computeVerticalScrollRange()));
                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, scrollArea: %s", scrollRange));

                        // Hit-testing is skipped while a smooth scroll runs, so the highlighted
                        // row stays as it was until the scroll ends or is stopped.
                        if (!getLayoutManager().isSmoothScrolling()) {
                            findDroptarget(event);
                        }

                        // This branch is reached on every location event inside an edge zone, and
                        // each time startScrolling issues a new smoothScrollToPosition.
                        if (event.getY() > scrollRange) {
                            Log.d(TAG, String.format("ACTION_DRAG_LOCATION, startScrolling forward"));
                            startScrolling(DIRECTION_FORWARD);
                        } else if (event.getY() < scrollArea) {
                            Log.d(TAG, String.format("ACTION_DRAG_LOCATION, startScrolling backward"));

                            startScrolling(DIRECTION_BACKWARD);
                        } else {
                            Log.d(TAG, String.format("ACTION_DRAG_LOCATION, stopScrolling"));

                            // stopScroll halts any running smooth scroll, so moving out of an edge
                            // zone freezes the list where it is.
                            stopScroll();
                        }

                        break;
                    }
                    // Exiting only resets the background; mCurrentDropTarget keeps its value until
                    // ACTION_DRAG_ENDED, so a later drop still uses it.
                    case DragEvent.ACTION_DRAG_EXITED: {
                        if (mCurrentDropTarget != null) {
                            mCurrentDropTarget.setBackground(mBackgroundInactive);
                        }
                        break;
                    }
                    case DragEvent.ACTION_DROP: {
                        if (mCurrentDropTarget != null) {
                            // The payload is whatever was stored on the row under this id; it may
                            // be null and is passed to onDrop unchanged.
                            Object data = mCurrentDropTarget.getTag(dk.daldelia.android.dashboard.R.id.DROP_ZONE_DATA_ID);
                            if (mDropzoneDropListener != null) {
                                mDropzoneDropListener.onDrop(data);
                            }
                        }
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENDED: {
                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, stopScrolling"));

                        // Cleanup runs in this order: stop scrolling, clear the highlight and the
                        // current target, then notify the parent, so the parent sees the list
                        // already reset.
                        stopScroll();

                        if (mCurrentDropTarget != null) {
                            mCurrentDropTarget.setBackground(mBackgroundInactive);
                            mCurrentDropTarget = null;
                        }

                        if (mParentDragListener != null) {
                            mParentDragListener.onDragEnded(event);
                        }

                        break;
                    }
                    default:
                        break;
                }

                //Return true handle the drag events.
                return true;
            }
        });
    }

    /**
     * Takes the first attached child whose vertical span strictly contains the event's y, in this
     * view's coordinates, and makes it the highlighted target. Example: a child at y 200 with
     * height 100 matches y 250 but not 200 or 300. If no child matches, the previous target keeps
     * its highlight. Only y is tested because the list is vertical.
     */
    private void findDroptarget(DragEvent dragEvent) {
        Log.d(TAG, String.format("findDroptarget start -------------------------, childCount: %s", getChildCount()));

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            Log.d(TAG, String.format("findDroptarget, dragEvent.getY: %s, VH.y: %s, VH.height: %s, VH.tag: %s", dragEvent.getY(), child.getY(), child.getHeight(), child.getTag()));

            if (dragEvent.getY() > child.getY() && dragEvent.getY() < (child.getY() + child.getHeight())) {
                Log.d(TAG, String.format("findDroptarget, target found VH.tag: %s", child.getTag()));
                //reset the previous target
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.setBackground(mBackgroundInactive);
                }
                // If the found row is already the target, it is first reset to inactive and then
                // set active again, so it ends up highlighted.
                child.setBackground(mBackgroundActive);
                mCurrentDropTarget = child;

                break;
            }
        }
        Log.d(TAG, "findDroptarget end -------------------------");
    }

    /**
     * Targets the last adapter position for DIRECTION_FORWARD and position 0 otherwise. With an
     * empty adapter the forward target is -1, and the method returns without scrolling; backward
     * always requests position 0.
     */
    private void startScrolling(int direction) {

        int scrollToPosition;
        if (direction == DIRECTION_FORWARD) {
            scrollToPosition = getAdapter().getItemCount() - 1; //last position
        } else {
            scrollToPosition = 0;
        }

        if (scrollToPosition < 0) {
            return;
        }

        smoothScrollToPosition(scrollToPosition);
    }

    @Override
    public void onDropTargetCreated(RecyclerView.ViewHolder viewHolder) {
        Log.d(TAG, "findDroptarget, viewHolder added");
    }

    public void setParentDragListener(DropzoneDragListener.ParentDragListener parentDragListener) {
        mParentDragListener = parentDragListener;
    }

    /**
     * The listener is kept until replaced; with null, a drop is ignored.
     */
    public void setDropzoneDropListener(DropzoneDropListener dropzoneDropListener) {
        mDropzoneDropListener = dropzoneDropListener;
    }

    /**
     * Layout manager whose smoothScrollToPosition uses a LinearSmoothScroller with its own
     * per-pixel speed.
     */
    private static class SpeedyLinearLayoutManager extends LinearLayoutManager {
        private static final float MILLISECONDS_PER_INCH = 300f;

        public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // The scroller takes its direction from the layout manager's own vector for
                    // the target position.
                    return SpeedyLinearLayoutManager.this
                            .computeScrollVectorForPosition(targetPosition);
                }

                //This returns the milliseconds it takes to
                //scroll one pixel.
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Example: at 480 dpi this gives 300 / 480 = 0.625 ms per pixel, so a 1600 px
                    // scroll takes about one second.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

}
