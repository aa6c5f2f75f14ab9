/*
 * Draws a divider drawable from the theme between the children of a RecyclerView. In a vertical
 * list the dividers are horizontal bars under the children, and in a horizontal list they are
 * vertical bars to the right of them. The constructor reads the drawable from the
 * widgetListDivider theme attribute and checks the orientation. onDraw chooses the draw routine by
 * that orientation, and getItemOffsets reserves the divider's intrinsic height or width after
 * every item so the bars have room.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;

public class RecyclerListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Attribute array passed to obtainStyledAttributes; index 0 of the result is the divider
     * drawable.
     */
    private static final int[] ATTRS = new int[]{
            R.attr.widgetListDivider
    };
    private Drawable mDivider;
    /**
     * Holds HORIZONTAL_LIST or VERTICAL_LIST, because setOrientation throws on any other value;
     * onDraw and getItemOffsets both branch on it.
     */
    private int mOrientation;

    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;

    public RecyclerListItemDecoration(Context context, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable has been read from it.
        styledAttributes.recycle();

        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // No divider is drawn below the last child
        final int childCount = parent.getChildCount() - 1;
        // With zero attached children the bound is -1, and with one child it is 0, so in both
        // cases the loop draws nothing.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts below the child's bottom margin, in the space getItemOffsets added;
            // e.g. bottom 200, margin 8 and intrinsic height 2 give a bar from y 208 to 210 across
            // the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        // Unlike drawVertical, this loop draws a bar at the right edge of every child, the last
        // one included.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is added only below each item in a vertical list or to its right in a horizontal
        // one, matching where the bars are drawn.
        if (this.mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
