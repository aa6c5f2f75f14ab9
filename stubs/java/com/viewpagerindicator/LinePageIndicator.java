/*
 * Each mark is a bar height/3 thick, inset a tenth of its slot.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/** Stand-in for ViewPagerIndicator's LinePageIndicator on an androidx ViewPager: a line per page. */
public class LinePageIndicator extends PagerIndicatorView {
    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawMark(Canvas canvas, float left, float slot, Paint paint) {
        float gap = slot * 0.1f;
        float thickness = getHeight() / 3f;
        float middle = getHeight() / 2f;
        canvas.drawRect(left + gap, middle - thickness / 2, left + slot - gap, middle + thickness / 2, paint);
    }
}
