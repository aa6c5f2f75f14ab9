/*
 * Draws dots of radius height/3 with centres three radii apart, the whole row centred on the
 * view's width.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/** Stand-in for ViewPagerIndicator's CirclePageIndicator on an androidx ViewPager: a dot per page. */
public class CirclePageIndicator extends PagerIndicatorView {
    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        float radius = getHeight() / 3f;
        float step = radius * 3;
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            drawMark(canvas, start + step * i, 0, i == current() ? selected : unselected);
        }
    }

    @Override
    protected void drawMark(Canvas canvas, float left, float slot, Paint paint) {
        canvas.drawCircle(left, getHeight() / 2f, getHeight() / 3f, paint);
    }
}
