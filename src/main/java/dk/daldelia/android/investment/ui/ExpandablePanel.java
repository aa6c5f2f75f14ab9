package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical panel whose content can be folded away and shown again. It starts unfolded.
 */
public class ExpandablePanel extends LinearLayout {

    private boolean mExpanded = true;

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Folds the content if it is shown, else shows it.
     */
    public void togglePanel() {
        mExpanded = !mExpanded;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(mExpanded ? View.VISIBLE : View.GONE);
        }
    }
}
