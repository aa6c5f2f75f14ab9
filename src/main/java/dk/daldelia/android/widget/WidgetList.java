/*
 * A vertical list layout that builds one child view per adapter position and rebuilds them all
 * whenever its adapter reports a dataset change. Dividers between children come from the theme's
 * widgetListDivider attribute when that attribute resolves.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.LinearLayoutCompat;

import dk.daldelia.android.R;

public class WidgetList extends LinearLayoutCompat implements AbstractWidgetListAdapter.OnDatasetChangedListener {
    private AbstractWidgetListAdapter<?> mWidgetListAdapter;

    public WidgetList(Context context) {
        this(context, null);
    }

    public WidgetList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        TypedValue outValue = new TypedValue();
        // When the attribute is missing from the theme, no divider drawable is set.
        if (context.getTheme().resolveAttribute(R.attr.widgetListDivider, outValue,
                true)) {
            setDividerDrawable(context.getResources().getDrawable(
                    outValue.resourceId));
        }
    }

    public void setWidgetListAdapter(AbstractWidgetListAdapter<?> widgetListAdapter) {
        this.mWidgetListAdapter = widgetListAdapter;
        // The list registers itself as a listener, so later dataset changes call drawChildren; a
        // null adapter throws here.
        this.mWidgetListAdapter.addOnDatasetChangedListener(this);
        drawChildren();
    }

    private void drawChildren() {
        // Each rebuild discards every child and asks the adapter for fresh views, so no view is
        // reused between changes.
        removeAllViews();
        if (mWidgetListAdapter != null) {
            for (int i = 0; i < mWidgetListAdapter.getCount(); i++) {
                if (i < getChildCount())
                    this.removeViewAt(i);
                this.addView(mWidgetListAdapter.getView(this, i), i);
            }
        }
    }

    @Override
    public void onDatasetChanged() {
        drawChildren();
    }
}
