/*
 * Draws a horizontal bar, 10 pixels tall and centred vertically. The filled part covers barLength
 * out of maxValue of the view width, and the rest is painted in the background color. Both colors
 * come from the BarView styleable attributes and default to 0.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.daldelia.android.investment.R;

public class BarView extends View {

    private static final int BAR_HEIGHT = 10;

    private Paint paint;

    private double maxValue = 100.0;

    private double barLength = 40;

    private int barColor;
    private int barBackgroundColor;


    public BarView(Context context) {
        this(context, null);

    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint();

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.BarView, 0, 0);

        barColor = a.getInteger(R.styleable.BarView_barColor, 0);
        barBackgroundColor = a.getInteger(R.styleable.BarView_barBackgroundColor, 0);

        a.recycle();
    }

    public void setMaxValue(double max) {
        maxValue = max;
    }

    /**
     * Only values below zero are clamped. The view redraws here, but setMaxValue does not redraw,
     * so set the maximum first.
     */
    public void setBarValues(double percent) {
        barLength = percent;
        if (barLength < 0) { barLength = 0; }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float x = canvas.getHeight()/2f;

        float pointMaxPercentFloat = (float)canvas.getWidth()/100f;

        // With width 200, maxValue 100 and barLength 40, pointMaxPercentFloat is 2, x1 is 80 and
        // x2 is 120; the bar fills 0 to 80 and the background 80 to 200.
        float x1 = (float) ((barLength/maxValue)*100*pointMaxPercentFloat); // From - Middle
        float x2 = (float) (((maxValue-barLength)/maxValue)*100*pointMaxPercentFloat); // To -- X2

        float middle = x1;

        paint.setStrokeWidth(0);

        paint.setColor(barColor);
        canvas.drawRect(0,x-BAR_HEIGHT/2f,middle,x+BAR_HEIGHT/2f,paint);

        paint.setColor(barBackgroundColor);
        canvas.drawRect(middle,x-BAR_HEIGHT/2f,middle+x2,x+BAR_HEIGHT/2f,paint);
    }
}
