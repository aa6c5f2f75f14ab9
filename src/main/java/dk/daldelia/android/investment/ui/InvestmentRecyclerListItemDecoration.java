/*
 * Draws a themed divider drawable after RecyclerView children, below each one in vertical mode or
 * to its right in horizontal mode, and reserves room for it. The drawable is read from the
 * widgetListDivider theme attribute at construction. getItemOffsets gives every item space of the
 * drawable's intrinsic size, while onDraw paints only for children whose view tag, stored under
 * getTagId, is not DividerState.HIDE, so a hidden divider still leaves its empty gap.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;

public class InvestmentRecyclerListItemDecoration extends RecyclerView.ItemDecoration {
	private static final int[] ATTRS = new int[]{R.attr.widgetListDivider};

	public static final int HORIZONTAL_LIST = 0;
	public static final int VERTICAL_LIST = 1;

	private Drawable mDivider;

	private int mOrientation;

	public enum DividerState {
		SHOW,
		HIDE,
	}

	public InvestmentRecyclerListItemDecoration(Context context, int orientation) {
		// Attributes are resolved against the context's theme, and the TypedArray is recycled
		// right after the drawable is read.
		final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
		mDivider = typedArray.getDrawable(0);
		typedArray.recycle();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Any value other than 0 or 1 is rejected, so onDraw and getItemOffsets only ever see
		// these two.
		if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == VERTICAL_LIST) {
			drawVertical(canvas, parent);
		} else {
			drawHorizontal(canvas, parent);
		}
	}

	public void drawVertical(Canvas canvas, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		// No divider is drawn below the last child.
		final int childCount = parent.getChildCount() - 1;
		// With no children childCount is -1 and the loop doesn't run.
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			DividerState state = getDividerState(child);

			if (state == DividerState.SHOW) {
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// The divider starts just past the child's bottom margin and spans the parent's
				// width inside its horizontal padding.
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + mDivider.getIntrinsicHeight();
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	public void drawHorizontal(Canvas canvas, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		// Unlike drawVertical, this counts every child, so a divider is drawn after the last one
		// too.
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			DividerState state = getDividerState(child);
			if (state == DividerState.SHOW) {
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				final int left = child.getRight() + params.rightMargin;
				final int right = left + mDivider.getIntrinsicWidth();
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	private DividerState getDividerState(View child) {
		Object tag = child.getTag(InvestmentRecyclerListItemDecoration.getTagId());
		// A missing tag or a tag of another type falls back to SHOW.
		if (tag != null && tag instanceof DividerState) {
			return (DividerState) tag;
		}
		return DividerState.SHOW;
	}

	public static int getTagId() {
		return R.id.recycler_item_decoration_state;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == VERTICAL_LIST) {
			// The offset applies to every item regardless of DividerState; for example a 2 px tall
			// drawable adds 2 px below each item.
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
