/*
 * A button linked to a chart period number from its chartPeriod attribute, which shows selection
 * by switching between two versions of one color. init derives both colors from chartButtonTint
 * and starts unselected. setStateSelected then repaints the background and the text.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

public class ChartPeriodButton extends Button {

    private int period = 0;

    private int COLOR_STATE_DEFAULT;
    private int COLOR_STATE_SELECTED;


    public ChartPeriodButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChartPeriodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChartPeriodButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ChartPeriodButton, 0, 0);

        // period stays 0 when the attribute is not set.
        period = a.getInteger(R.styleable.ChartPeriodButton_chartPeriod, 0);

        int colorToTint = a.getInteger(R.styleable.ChartPeriodButton_chartButtonTint, 0);
        a.recycle();

        // Unselected keeps the red, green and blue but forces alpha to 125 of 255, roughly half
        // opacity; for example 0xFF0066CC becomes 0x7D0066CC. Selected uses the color unchanged,
        // including its alpha.
        COLOR_STATE_DEFAULT = Color.argb(125, Color.red(colorToTint), Color.green(colorToTint), Color.blue(colorToTint));
        COLOR_STATE_SELECTED = colorToTint;

        setBackground(getResources().getDrawable(R.drawable.chart_period_button_background));
        setStateSelected(false);
    }

    public void setStateSelected(boolean isSelected) {

        if (isSelected) {
            setColor(COLOR_STATE_SELECTED);
        } else {
            setColor(COLOR_STATE_DEFAULT);
        }
    }

    private void setColor(int color) {

        // The background is loaded and wrapped again on each call, then tinted with SRC_IN, which
        // keeps the drawable's shape and replaces its colors with the given one. The text takes
        // the same color.
        Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.chart_period_button_background);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);

        DrawableCompat.setTint(wrappedDrawable, color);
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);

        setBackground(wrappedDrawable);
        setTextColor(color);
    }

    public int getPeriod() {
        return period;
    }

}
