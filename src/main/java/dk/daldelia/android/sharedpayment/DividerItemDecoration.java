/*
 * Draws the theme's list divider below RecyclerView rows, spanning the width inside the list's
 * padding. A row tagged "no_divider" gets no divider under it, and neither does the row just above
 * one.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;

    /**
     * Reads the drawable from the context theme's listDivider attribute, then recycles the
     * TypedArray because it must not be used after recycle.
     */
    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // The divider is not drawn when the current view or the next view is tagged "no_divider".
            View secondChild = parent.getChildAt(i+1);
            // getChildAt returns null past the last child, so the last visible row checks only its
            // own tag.
            if (secondChild != null) {
                if (secondChild.getTag() != null && secondChild.getTag().equals("no_divider")) {
                    continue;
                }
            }
            if (child.getTag() != null && child.getTag().equals("no_divider")) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider sits below the row's bottom margin at its intrinsic height; for example,
            // bottom 100, margin 8 and height 2 give bounds from 108 to 110.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
