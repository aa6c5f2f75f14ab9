package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The DividerItemDecoration class draws a divider line under each item in a RecyclerView
 * except for items tagged "no_divider" and items directly followed by such an item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    /**
     * The divider is the theme's android.R.attr.listDivider drawable.
     */
    public DividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // paint divider below each item unless it or the next item has "no_divider" in its tag field.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // getChildAt returns null past the last child, so the last item counts as not followed
            // by a tagged item.
            final View nextChild = parent.getChildAt(i+1);

            if ((nextChild == null || nextChild.getTag() == null || !nextChild.getTag().equals("no_divider")) &&
                    (child.getTag() == null || !child.getTag().equals("no_divider"))) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just below the child's bottom margin, is as tall as the
                // drawable's intrinsic height, and spans the width inside the parent's padding.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

}
