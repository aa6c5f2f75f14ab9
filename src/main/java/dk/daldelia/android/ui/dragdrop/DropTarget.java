package dk.daldelia.android.ui.dragdrop;

import android.graphics.Rect;
import android.view.View;

/**
 * A place a drag can end. DragController finds the target under the touch point by its hit rect
 * and screen location, tells it when the drag enters, moves over and exits it, and hands it the
 * drop. Coordinates are relative to the target's top-left corner; the offsets are those of the
 * touch point within the drag view.
 *
 * @param <T> type of the information this target takes
 */
public interface DropTarget<T> {

    View getView();

    int getTop();

    int getLeft();

    void getLocationOnScreen(int[] coordinates);

    void getHitRect(Rect outRect);

    /**
     * Whether this target takes the source's drop.
     */
    boolean acceptDrop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    void onDragEnter(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    void onDragOver(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    void onDragExit(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    /**
     * Handles the drop. Returning true ends the drag; false keeps it going.
     */
    boolean drop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    /**
     * Handles a drop this target accepted.
     */
    boolean onDrop(DragSource<T> source, int x, int y, int xOffset, int yOffset, DragView dragView);

    /**
     * Where the dragged item would land, or null when the target gives no estimate.
     */
    Rect estimateDropLocation(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Rect recycle);
}
