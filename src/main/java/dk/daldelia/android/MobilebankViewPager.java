/*
 * A ViewPager whose paging can be switched off: while scrollable is false, it neither takes
 * touches from its pages nor moves on its own touches.
 */
package dk.daldelia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MobilebankViewPager extends ViewPager {

    public MobilebankViewPager(Context context) {
        super(context);
    }

    public MobilebankViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Defaults to true, so it acts as a plain ViewPager until disabled.
     */
    private boolean scrollable = true;

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true while disabled, consuming the touch without paging.
        return scrollable ? super.onTouchEvent(event) : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollable ? super.onInterceptTouchEvent(event) : false;
    }
}
