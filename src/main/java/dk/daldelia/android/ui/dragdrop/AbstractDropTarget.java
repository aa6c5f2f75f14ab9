package dk.daldelia.android.ui.dragdrop;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import dk.daldelia.android.R;

/**
 * Base class that implements the methods of the interface with typical implementations that should cover basic
 * cases.
 * 
 * Subclasses implement {@link #onDrop(DragSource, int, int, int, int, DragView)} and override only the methods
 * whose behaviour they need to change.
 */
public abstract class AbstractDropTarget<T> implements DropTarget<T> {
    
    /**
     * TAG is defined here, but the log calls below use the literal string "TAG" instead.
     */
    private static final String TAG = AbstractDropTarget.class.getSimpleName();
    /**
     * Background the view had when an accepted drag entered. onDragExit restores it; it is null
     * when the view had no background.
     */
    private Drawable mBackground = null;
    /**
     * Padding is captured once, at construction. onDragEnter grows it and onDragExit puts back
     * these values, so padding changed on the view later is overwritten on exit.
     */
    final int bottom;
    final int top;
    final int right;
    final int left;
    final Class<T> sourceInfo;
    final View dropTarget;

    public AbstractDropTarget(View view, Class<T> sourceInfo) {
        dropTarget = view;
        this.sourceInfo = sourceInfo;
        bottom = dropTarget.getPaddingBottom();
        top = dropTarget.getPaddingTop();
        right = dropTarget.getPaddingRight();
        left = dropTarget.getPaddingLeft();
    }

    /**
     * Default implementation returns the java view, subclasses can override if the java view represents more than
     * one droptarget.
     * 
     * @see dk.daldelia.android.ui.dragdrop.DropTarget#getView()
     */
    @Override
    public View getView() {
        return dropTarget;
    }
    
    /**
     * Default implementation calls the getTop method of the java view.
     */
    @Override
    public int getTop() {
        return dropTarget.getTop();
    }
    
    /**
     * Default implementation calls the getLocationOnScreen method of the java view.
     */
    @Override
    public void getLocationOnScreen(int[] coordinatesTemp) {
        dropTarget.getLocationOnScreen(coordinatesTemp);
    }
    
    /**
     * Default implementation calls the getLeft method of the java view.
     */
    @Override
    public int getLeft() {
        return dropTarget.getLeft();
    }
    
    /**
     * Default implementation calls the getHitRect method of the java view.
     */
    @Override
    public void getHitRect(Rect mRectTemp) {
        dropTarget.getHitRect(mRectTemp);
        
    }

    /**
     * Default implementation checks if the source info is an instance of class T, the information class specified in
     * the constructor and that the source views are not the same view.
     */
    @Override
    public boolean acceptDrop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
        Log.i("TAG", sourceInfo.getSimpleName() + ":" + source.getInfo().getClass().getSimpleName());
        // A source never drops onto its own view. The info must be an instance of the class given
        // to the constructor, which is what lets drop() cast the source to DragSource<T>.
        return (source.getView() != getView()) && sourceInfo.isInstance(source.getInfo());
    }

    /**
     * Highlights the view and marks the drag view as dropable if the drop is accepted.
     */
    @Override
    public void onDragEnter(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
        Log.d("TAG", "onDragEnter. Accept drop: " + acceptDrop(source, x, y, xOffset, yOffset, dragView));
        final int sdkVersion = Build.VERSION.SDK_INT;
        // Only accepted drags get the highlight and the droppable mark; other targets are left
        // untouched.
        if ( acceptDrop(source, x, y, xOffset, yOffset, dragView) ) {
            mBackground = dropTarget.getBackground();
            dragView.setDropable(true);
            Drawable drawable = dropTarget.getContext().getResources().getDrawable(
                    R.drawable.drop_target_background);
            if (mBackground != null) {
                // setBackground exists only from API 16; older releases use setBackgroundDrawable.
                if (sdkVersion < 16) {
                    // The highlight is layered on top of the existing background, so the original
                    // still shows underneath.
                    dropTarget.setBackgroundDrawable(new LayerDrawable(new Drawable[] { mBackground, drawable }));
                } else {
                    dropTarget.setBackground(new LayerDrawable(new Drawable[] { mBackground, drawable }));
                }
            } else {
                if (sdkVersion < 16) {
                    dropTarget.setBackgroundDrawable(drawable);
                } else {
                    dropTarget.setBackground(drawable);
                }
            }
            // Two extra pixels on every side, e.g. a left padding of 8 becomes 10. onDragExit
            // resets it to the captured value.
            dropTarget.setPadding(left + 2, top + 2, right + 2, bottom + 2);
        }
    }

    @Override
    public void onDragOver(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
        
    }

    /**
     * Restores the original background and padding if the drop is accepted.
     */
    @Override
    public void onDragExit(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
        Log.d("TAG", "onDragExit");
        // The droppable mark is cleared whether or not this target accepts the drag.
        if (dragView.isDropable()) {
            dragView.setDropable(false);
        }
        // Same acceptance test as onDragEnter, so only a target that changed its background
        // restores it.
        if ( acceptDrop(source, x, y, xOffset, yOffset, dragView) ) {
            if (Build.VERSION.SDK_INT < 16) {
                dropTarget.setBackgroundDrawable(mBackground);
            } else {
                dropTarget.setBackground(mBackground);
            }
            dropTarget.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Default implementation calls {@link #acceptDrop(DragSource, int, int, int, int, DragView)}, if
     * {@link #acceptDrop(DragSource, int, int, int, int, DragView)} returns {@code true} it calls the abstract method
     * {@link #onDrop(DragSource, int, int, int, int, DragView)}, which should be implemented by clients of
     * this framework. Otherwise it returns {@code true}.
     */
    @Override
    public boolean drop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
        if ( acceptDrop(source, x, y, xOffset, yOffset, dragView) ) {
            // The cast holds because acceptDrop has checked the info type. Returning true on
            // rejection tells the controller the drag is over.
            return onDrop((DragSource<T>) source, x, y, xOffset, yOffset, dragView);
        } else {
            return true;
        }
    }
    
    /**
     * This implementation always returns null.
     * @see dk.daldelia.android.ui.dragdrop.DropTarget#estimateDropLocation(dk.daldelia.android.ui.dragdrop.DragSource, int, int, int, int, dk.daldelia.android.ui.dragdrop.DragView, android.graphics.Rect)
     */
    @Override
    public Rect estimateDropLocation(DragSource<?> source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Rect recycle) {
        // null means no estimated location is offered.
        return null;
    }

}
