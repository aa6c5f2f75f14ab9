/*
 * Builds a LinearLayout that passes its key, touch and unhandled-move handling to a
 * DragController. setDragController must be called before the layout receives any of these events,
 * because every override dereferences the controller without a null check.
 */
package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearDraglayerLayout extends LinearLayout {

    private DragController mDragController;   // Receives the key and touch events of this layout

    public LinearDraglayerLayout(Context context) {
        super(context);
    }

    public LinearDraglayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees each key event first; the normal dispatch runs only if the
        // controller returns false.
        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Whether the layout takes the gesture away from its children is decided entirely by the
        // controller.
        return mDragController.onInterceptTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mDragController.dispatchUnhandledMove(focused, direction);
    }

}
