/*
 * Colours a drop-zone view by drag state and forwards drag events to two optional callbacks.
 * onDrag switches on each DragEvent action: start and end go to the ParentDragListener, start and
 * drop go to the DropTargetListener, and entering, exiting and ending swap the view's background
 * between the inactive and active drawables. Two flags bracket the parent callbacks so they fire
 * at most once per start/end pair for this listener. setScrolling can be called at any time to
 * stop the zone from highlighting. Subclasses can override dragActionLocation and dragActionEnded.
 */
package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ResourceUtils;

public class DropzoneDragListener implements View.OnDragListener {
    private static final String TAG = DropzoneDragListener.class.getSimpleName();

    /**
     * Callbacks for the surrounding screen; a true result from either method records that the
     * event was handled, which stops repeat calls until the opposite event arrives.
     */
    public interface ParentDragListener {
        boolean onDragStarted(DragEvent event);
        boolean onDragEnded(DragEvent event);
    }

    /**
     * Set from the result of onDragStarted; while it is true, later ACTION_DRAG_STARTED events
     * skip the parent callback.
     */
    private boolean mParentDragStarted = false;
    private boolean mParentDragEnded = false;  // we keep track to avoid multiple events as the dragevent is a multicast event
    private final Drawable mBackgroundInactive;
    private final Drawable mBackgroundActive;
    private final ParentDragListener mParentDragListener;
    private final DropTargetListener mDropTargetListener;
    /**
     * When true, entering the zone does not switch to the active background; exiting still resets
     * it.
     */
    private boolean mScrolling;

    //  Constructors

    public DropzoneDragListener(Drawable backgroundInactive,
                                Drawable backgroundActive,
                                ParentDragListener parentDragListener,
                                DropTargetListener dropTargetListener) {
        mBackgroundInactive = backgroundInactive;
        mBackgroundActive = backgroundActive;
        mParentDragListener = parentDragListener;
        mDropTargetListener = dropTargetListener;
    }

    public DropzoneDragListener(Context ctx,
                                ParentDragListener parentDragListener,
                                DropTargetListener dropTargetListener) {
        // Both drawables are resolved from theme attributes of the given context.
        this(ResourceUtils.getDrawableFromAttribute(ctx, R.attr.backgroundDropzoneInactive),
            ResourceUtils.getDrawableFromAttribute(ctx, R.attr.backgroundDropzoneActive),
            parentDragListener, dropTargetListener);
    }

    //  Public APIs

    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
    }

    //  Implementation of interface

    @Override
    public boolean onDrag(View v, DragEvent event) {
        Log.d(TAG, String.format("onDrag action: %s", event.getAction()));
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // If onDragStarted returns false, the flag stays false and the next STARTED event
                // calls it again. Clearing mParentDragEnded re-arms the matching end callback.
                if (mParentDragListener != null && !mParentDragStarted) {
                    mParentDragStarted = mParentDragListener.onDragStarted(event);
                    mParentDragEnded = false;
                }

                // reset the drop zone to its inactive look
                v.setBackground(mBackgroundInactive);
                // Under the platform drag rules, a false result here means this view gets no
                // further events for this drag, so without a DropTargetListener the zone never
                // highlights or receives a drop.
                return mDropTargetListener != null ? mDropTargetListener.dragActionStarted(v, event) : false;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Only highlight the drop zone while not scrolling
                if (!mScrolling) {
                    v.setBackground(mBackgroundActive);
                }
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Delegates to a hook that returns false unless a subclass overrides it.
                return dragActionLocation();
            case DragEvent.ACTION_DRAG_EXITED:
                v.setBackground(mBackgroundInactive);
                return true;
            case DragEvent.ACTION_DROP:
                return mDropTargetListener != null ? mDropTargetListener.dragActionDrop(v, event) : false;
            case DragEvent.ACTION_DRAG_ENDED:
                return dragActionEnded(v, event);
            default:
                return false;
        }
    }

    //  Protected methods for override

    protected boolean dragActionLocation() {
        return false;
    }

    protected boolean dragActionEnded(View v, DragEvent event) {
        // Mirrors the start gate: onDragEnded runs once until a new start is recorded, and
        // clearing mParentDragStarted lets the next drag notify the parent again.
        if (mParentDragListener != null && !mParentDragEnded) {
            mParentDragEnded = mParentDragListener.onDragEnded(event);
            mParentDragStarted = false;
        }

        // reset the drop zone to its inactive look
        v.setBackground(mBackgroundInactive);
        return true;
    }

}
