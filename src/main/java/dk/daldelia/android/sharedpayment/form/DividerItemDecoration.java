/*
 * Draws the theme's list divider across the RecyclerView's padded width below each visible child,
 * skipping children whose tag equals "no_divider".
 */
package dk.daldelia.android.sharedpayment.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  private static final int[] ATTRS = new int[]{
      android.R.attr.listDivider
  };

  private Drawable mDivider;

  public DividerItemDecoration(Context context) {
    // Reads android.R.attr.listDivider from the theme, then recycles the TypedArray, which must
    // not be used after that.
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

      // don't draw divider if view's tag is set to "no_divider"
      if (child.getTag() != null && child.getTag().equals("no_divider")) {
        continue;
      }

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts below the child's bottom margin and is as tall as the drawable's
      // intrinsic height. onDraw paints it beneath the item views.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + mDivider.getIntrinsicHeight();

      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(c);
    }
  }
}
