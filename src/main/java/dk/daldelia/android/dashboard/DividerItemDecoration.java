/*
 * Draws the theme's list divider below each visible RecyclerView child, except children whose tag
 * equals "no_divider". Each line runs from 30dp off the left edge to the parent's right padding.
 */
package dk.daldelia.android.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider / line between list items
 *
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Only android:listDivider is read, so it sits at index 0 of the styled attributes.
   */
  private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

  private Drawable mDivider;
  /**
   * Kept so onDraw can read the display density.
   */
  private Context context;

  /**
   * Instantiates a new Divider item decoration.
   *
   * @param context the context
   */
  public DividerItemDecoration(Context context) {
    final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
    mDivider = styledAttributes.getDrawable(0);
    styledAttributes.recycle();
    this.context = context;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left;
    int right = parent.getWidth() - parent.getPaddingRight();
    // Converts 30dp to pixels, rounding by adding 0.5 before the cast; at density 2.0 this is
    // 60.5, which gives 60. The parent's left padding is not used.
    left = (int) (30 * context.getResources().getDisplayMetrics().density + 0.5);
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      if (child.getTag() == null || !child.getTag().equals("no_divider")) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        // The divider starts just below the child's bottom margin and is as tall as the drawable's
        // intrinsic height. getItemOffsets is not overridden, so no space is reserved for it.
        int top = child.getBottom() + params.bottomMargin;
        int bottom = top + mDivider.getIntrinsicHeight();

        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(c);
      }
    }
  }
}
