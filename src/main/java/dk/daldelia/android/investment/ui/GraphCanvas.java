/*
 * Draws two horizontal bars that meet at the view's centre, one growing left and one growing
 * right, each scaled against a shared maximum, with a vertical black line marking the centre.
 * setBarValues stores the lengths and requests a redraw; setMaxValue only stores the scale, so it
 * takes effect at the next draw.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.daldelia.android.investment.helper.ColorHelper;

public class GraphCanvas extends View {

	private double barLengthPositive;
	private double barLengthNegative;

	private Paint paint;

	private static final int BAR_HEIGHT = 40;
	private double maxValue = 100;

	public GraphCanvas(Context context, AttributeSet atts) {
		super(context, atts);
		paint = new Paint();
	}

	public GraphCanvas(Context context) {
		this(context, null);
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setBarValues(double barLengthNegative, double barLengthPositive) {
		this.barLengthNegative = barLengthNegative;
		// Zero or negative lengths are raised to 1, so each side always keeps a sliver of bar.
		if (barLengthNegative <= 0) this.barLengthNegative = 1;
		this.barLengthPositive = barLengthPositive;
		if (barLengthPositive <= 0) this.barLengthPositive = 1;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		float centerX = canvas.getWidth() / 2f;
		float centerY = canvas.getHeight() / 2f;

		// Calculating the length of a bar (x% of half the view width).
		float	positiveBarFullWidth = (float) ((barLengthPositive / maxValue) * 100 * (centerX/100));
		// For both bars the 100 and /100 cancel, leaving (value / maxValue) * centerX; for example
		// width 400, value 50 and max 100 give 200 * 0.5 = 100 px.
		float	negativeBarFullWidth = (float) ((barLengthNegative / maxValue) * 100 * (centerX/100));

		paint.setStrokeWidth(0);
		paint.setColor(ColorHelper.getPositiveAmountColor(getContext()));
		canvas.drawRect(centerX - negativeBarFullWidth, centerY - BAR_HEIGHT/2, centerX, centerY + BAR_HEIGHT/2, paint);
		paint.setColor(ColorHelper.getNegativeAmountColor(getContext()));
		canvas.drawRect(centerX, centerY - BAR_HEIGHT/2, centerX + positiveBarFullWidth, centerY + BAR_HEIGHT/2, paint);

		paint.setStrokeWidth(2);
		paint.setColor(Color.BLACK);
		// Drawn after the bars so the centre line stays on top of both.
		canvas.drawLine(centerX, 0, centerX, canvas.getHeight(), paint);
	}
}
