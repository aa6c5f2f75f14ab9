/*
 * A ViewPager whose height follows one child. It measures the child at the stored index with
 * unbounded height and fixes its own height to the result. Calling reMeasureCurrentPage stores a
 * new index and requests a layout pass, which runs onMeasure again.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class AdjustableViewPager extends ViewPager {

    private int mCurrentPagePosition = 0;

    public AdjustableViewPager(Context context) {
        super(context);
    }

    public AdjustableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            View child = getChildAt(mCurrentPagePosition);

            if (child != null) {
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void reMeasureCurrentPage(int position) {
        mCurrentPagePosition = position;
        requestLayout();
    }

}
