/*
 * Adapter for two-row ListItemModel lists that also holds a single DropzoneDragListener, set and
 * read through its accessors, and passes the scrolling state on to it.
 */
package dk.daldelia.android.ui.dragdrop;

import android.content.Context;

import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.util.List;

public class DropzoneAdapter<T extends ListItemModel<?>> extends WidgetListAdapterTwoRows<T> {

    private DropzoneDragListener mDropzoneDragListerner;
    @SuppressWarnings("unused")
    private static final String TAG = DropzoneAdapter.class.getSimpleName();

    public DropzoneAdapter(Context context, List<T> list) {
        super(context, list);
    }

    /**
     * Sets the listener for drag events.
     */
    public void setDropzoneDragListerner(DropzoneDragListener dragListener) {
        mDropzoneDragListerner = dragListener;
    }

    /**
     * Get the listener for drag events.
     */
    public DropzoneDragListener getDropzoneDragListerner() {
        return mDropzoneDragListerner;
    }

    /**
     * A listener must be set before this is called, because a null listener throws
     * NullPointerException here.
     */
    public void setScrolling(boolean scrolling) {
        mDropzoneDragListerner.setScrolling(scrolling);
    }
}
