package dk.daldelia.android.ui.dragdrop;

import android.view.View;

/**
 * Plain drag source: a view and the information it carries. Dragging is always allowed;
 * subclasses can override {@link #allowDrag()}.
 *
 * @param <T> type of the information carried
 */
public class AbstractDragSource<T> implements DragSource<T> {

    private final View view;
    private final T info;

    public AbstractDragSource(View view, T info) {
        this.view = view;
        this.info = info;
    }

    @Override
    public boolean allowDrag() {
        return true;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public T getInfo() {
        return info;
    }
}
