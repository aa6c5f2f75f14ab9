package dk.daldelia.android.ui.dragdrop;

import android.view.View;

/**
 * Where a drag starts: the view that is dragged and the information it carries to the drop
 * target.
 *
 * @param <T> type of the information carried
 */
public interface DragSource<T> {

    /**
     * Whether a drag may start from this source now.
     */
    boolean allowDrag();

    /**
     * The view that is dragged; the drag view is a snapshot of it.
     */
    View getView();

    /**
     * The information handed to the drop target.
     */
    T getInfo();
}
