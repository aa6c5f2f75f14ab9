/*
 * A NestedScrollView whose scrolling setScrollEnabled can switch off. While it is off, the view
 * never intercepts touches from its children and rejects the ACTION_DOWN that starts a gesture, so
 * it gets no later events of that gesture.
 */
package dk.daldelia.android.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class DashboardScrollView extends NestedScrollView {
  private boolean mScrollEnabled = true;

  public DashboardScrollView(Context context) {
    super(context);
  }

  public DashboardScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DashboardScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    mScrollEnabled = scrollEnabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // if we can scroll pass the event to the superclass
        return mScrollEnabled && super.onTouchEvent(ev);
      default:
        return super.onTouchEvent(ev);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return mScrollEnabled && super.onInterceptTouchEvent(ev);
  }
}
