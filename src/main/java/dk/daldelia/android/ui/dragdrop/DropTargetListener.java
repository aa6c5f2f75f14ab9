package dk.daldelia.android.ui.dragdrop;

import android.view.DragEvent;
import android.view.View;

/**
 * Told by DropzoneDragListener when a platform drag starts and when it is dropped on the zone.
 * The return values are the drag listener's answers for those events.
 */
public interface DropTargetListener {

    /**
     * A drag has started; return true to receive the following events, the drop included.
     */
    boolean dragActionStarted(View v, DragEvent event);

    /**
     * The drag was dropped on the view; return true when the drop was handled.
     */
    boolean dragActionDrop(View v, DragEvent event);
}
