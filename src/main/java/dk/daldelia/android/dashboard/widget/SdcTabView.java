/*
 * Extends SdcCircleImageView by drawing a CounterBatchDrawable after the inherited drawing, so it
 * paints over the image. setBatchText hands text to that drawable and invalidates the view, so the
 * next onDraw shows it.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import dk.daldelia.android.widget.CounterBatchDrawable;

public class SdcTabView extends SdcCircleImageView {

    private CounterBatchDrawable mBatchDrawable;

    public SdcTabView(Context context) {
        this(context, null);
    }

    public SdcTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SdcTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBatchDrawable = new CounterBatchDrawable(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mBatchDrawable.draw(canvas);
    }

    public void setBatchText(String text){
        mBatchDrawable.setCountText(text);
        invalidate();
    }
}
