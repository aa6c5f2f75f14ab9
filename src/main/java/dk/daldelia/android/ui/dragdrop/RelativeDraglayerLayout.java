/*
 * Builds a RelativeLayout that sends key, touch and unhandled-move handling to a DragController
 * and shares the child views' disallow-intercept requests with it. It also treats any event with
 * more than one pointer as its own, so multi-touch gestures reach the controller even when a child
 * has asked the layout not to intercept. setDragController must run before the first event.
 */
package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeDraglayerLayout extends RelativeLayout {

    private DragController mDragController;   // Receives the key and touch events of this layout
    
    /**
     * Latest value passed to requestDisallowInterceptTouchEvent, read by dispatchTouchEvent to
     * restore a child's request after a multi-touch event.
     */
    private boolean disAllowIntercept;

    public RelativeDraglayerLayout(Context context) {
        super(context);
    }

    public RelativeDraglayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeDraglayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With two or more pointers the layout intercepts unconditionally, so the gesture goes to
        // onTouchEvent and from there to the controller.
        if (ev.getPointerCount() > 1) {
            return true;
        } else {
            return mDragController.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mDragController.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disAllowIntercept) {
        // The super call records the flag in ViewGroup and passes it to ancestors; the controller
        // is also told so it can follow the same state.
        super.requestDisallowInterceptTouchEvent(disAllowIntercept);
        this.disAllowIntercept = disAllowIntercept;
        mDragController.setRequestDisallowIntercept(disAllowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            if (disAllowIntercept) {
                // ViewGroup dispatch skips onInterceptTouchEvent while the disallow flag is set,
                // so the flag is cleared for this dispatch and then set again so the child's
                // request still holds afterwards.
                requestDisallowInterceptTouchEvent(false);
                boolean handled = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
                return handled;
            } else {
                requestDisallowInterceptTouchEvent(false);
                return super.dispatchTouchEvent(ev);
            }
        } else {
            // Each single-pointer event clears the flag before dispatch, so a child must request
            // it again during that dispatch for it to take effect.
            requestDisallowInterceptTouchEvent(false);
            return super.dispatchTouchEvent(ev);
        }
    }

}
