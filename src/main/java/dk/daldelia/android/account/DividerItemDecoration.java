package dk.daldelia.android.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.ItemDecoration that handles dynamic dividers between its views, where each divider
 * might or might not be shown based on whether they are adjacent to an item tagged "no_divider"
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Uses the theme's list divider drawable, so dividers match the current theme.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };
	
	private Drawable mDivider;
	
	/**
	 * Default creator
	 */
	public DividerItemDecoration(Context context) {
		final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
		mDivider = styledAttributes.getDrawable(0);
		// The TypedArray must be recycled once read; the drawable taken from it stays usable.
		styledAttributes.recycle();
	}
	
	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		// Dividers span the width inside the parent's horizontal padding.
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();
		
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			// For the last child the index is past the end, so this is null and only the child's
			// own tag decides.
			final View nextChild = parent.getChildAt(i + 1);
			
			// Don't draw divider above items tagged "no_divider"
			if (nextChild != null && nextChild.getTag() != null && nextChild.getTag().equals("no_divider")) {
				continue;
			}
			
			// Don't draw divider below items tagged "no_divider"
			if (child.getTag() != null && child.getTag().equals("no_divider")) {
				continue;
			}
			
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			
			// The divider sits just below the child's bottom margin, e.g. bottom 120, margin 0 and
			// intrinsic height 2 give 120 to 122.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(canvas);
		}
	}
}
