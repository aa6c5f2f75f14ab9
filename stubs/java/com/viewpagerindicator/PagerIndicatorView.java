/*
 * Keeps the pager's selected page in current, which setViewPager, setCurrentItem and
 * onPageSelected update, each then calling invalidate so onDraw repaints; all three pager
 * callbacks reach the listener set by setOnPageChangeListener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in base of the ViewPagerIndicator views the app uses (the served release is built on the
 * old support-library ViewPager, the app's pagers are androidx ones): follows a ViewPager, passes its
 * page changes on to the app's listener and draws one mark per page, the current one highlighted.
 * A PagerAdapter that implements LinePageCounter decides how many marks there are.
 */
abstract class PagerIndicatorView extends View implements ViewPager.OnPageChangeListener {
    protected final Paint selected = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint unselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int current;

    PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selected.setColor(0xFF33B5E5);
        unselected.setColor(Color.LTGRAY);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (12 * density));
    }

    /**
     * The library throws IllegalStateException when the pager has no adapter; this stub accepts
     * such a pager and then draws nothing.
     */
    public void setViewPager(ViewPager view) {
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = view;
        pager.addOnPageChangeListener(this);
        current = pager.getCurrentItem();
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
        current = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselected.setColor(color);
        invalidate();
    }

    protected int count() {
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter instanceof LinePageCounter ? ((LinePageCounter) adapter).getLinePageCount() : adapter.getCount();
    }

    protected int current() {
        return current;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) {
            return;
        }
        float slot = (float) getWidth() / count;
        for (int i = 0; i < count; i++) {
            drawMark(canvas, slot * i, slot, i == current ? selected : unselected);
        }
    }

    /** Draws the mark of one page in the slot starting at left. */
    protected abstract void drawMark(Canvas canvas, float left, float slot, Paint paint);

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
