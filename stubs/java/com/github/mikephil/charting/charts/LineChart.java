/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (the library is not
 * served by the package registry). Written from the app's calls only, it draws its LineData on the
 * Canvas: the lines of the data sets (optionally filled, with circles and values), the x axis at
 * top or bottom and the left and right y axes with their labels, axis lines and grid lines, and the
 * limit lines of every axis with their labels. Axis labels go through the AxisValueFormatter the app
 * passes, else a plain number format. Limit lines are drawn also for a switched-off axis, whose
 * labels and line are left out. animateX draws the lines from left to right over the given time.
 * Without data it shows the no-data text. Zooming, touch, highlighting, markers and the legend are
 * not drawn.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A View that repaints from scratch in onDraw: each pass derives the shared ranges, sizes the plot
 * rectangle from label widths, then draws grid, data sets, limit lines, labels, border and
 * description in that order. Unlike the library, where LineChart descends from ViewGroup through
 * its chart base classes, this stub extends View directly.
 */
public class LineChart extends View {

    private LineData mData;
    private String mDescription = "";
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private boolean mDrawBorders = false;
    private boolean mDrawMarkerViews = true;
    private boolean mDrawGridBackground = true;
    private boolean mAutoScaleMinMaxEnabled = false;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private float mPhaseX = 1f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.##");
    private final RectF mContent = new RectF();
    private float mYMin;
    private float mYMax;
    private float mXMin;
    private float mXMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /**
     * The y range always follows the data here, as there is no zoom that could hide part of it.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Removes the data; the no-data text shows.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    /**
     * Draws the lines from left to right over the given milliseconds.
     */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setPathEffect(null);
        // Every axis label uses this fixed 10 dp size, ignoring any text size set on an axis.
        mPaint.setTextSize(10f * density);

        if (mData == null || mData.getEntryCount() == 0) {
            if (mNoDataText != null && mNoDataText.length() > 0) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mNoDataTextColor);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }

        computeRange();
        float pad = 5f * density;
        float textHeight = mPaint.getTextSize();
        float left = mAxisLeft.isEnabled() ? maxLabelWidth(mAxisLeft) + 2 * pad : pad;
        float right = mAxisRight.isEnabled() ? maxLabelWidth(mAxisRight) + 2 * pad : pad;
        boolean xAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xLabelSpace = mXAxis.isEnabled() ? textHeight + 2 * pad : pad;
        mContent.set(left, xAtBottom ? pad : xLabelSpace, getWidth() - right, getHeight() - (xAtBottom ? xLabelSpace : pad));

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawGridAndAxisLines(canvas);
        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, density);
        }
        drawLimitLines(canvas, mXAxis, density);
        drawLimitLines(canvas, mAxisLeft, density);
        drawLimitLines(canvas, mAxisRight, density);
        drawLabels(canvas, pad);

        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(density);
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mContent, mPaint);
        }
        if (mDescription != null && mDescription.length() > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - pad, getHeight() - pad, mPaint);
        }
    }

    /**
     * The y range of the data with 10 % room above and below; both y axes share it.
     */
    private void computeRange() {
        // Axis minimum, maximum and space settings are not read here, while the library applies
        // them per axis.
        mXMin = mData.getXMin();
        mXMax = mData.getXMax();
        if (mXMax == mXMin) {
            mXMax = mXMin + 1f;
        }
        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        if (yMax == yMin) {
            yMin -= 1f;
            yMax += 1f;
        }
        float space = (yMax - yMin) * 0.1f;
        mYMin = yMin - space;
        mYMax = yMax + space;
    }

    private float toPixelX(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float toPixelY(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    /**
     * Labels split min..max into labelCount-1 equal steps including both ends, unlike the library,
     * which rounds the step to a readable interval; e.g. -1.1 to 11.1 with 5 labels gives -1.1,
     * 1.95, 5, 8.05, 11.1.
     */
    private float labelValue(AxisBase axis, int index, float min, float max) {
        return min + index * (max - min) / (axis.getLabelCount() - 1);
    }

    private String format(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : mDefaultFormat.format(value);
    }

    private float maxLabelWidth(YAxis axis) {
        float width = 0;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            width = Math.max(width, mPaint.measureText(format(axis, labelValue(axis, i, mYMin, mYMax))));
        }
        return width;
    }

    private void drawGridAndAxisLines(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setColor(Color.LTGRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                float x = toPixelX(labelValue(mXAxis, i, mXMin, mXMax));
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                for (int i = 0; i < axis.getLabelCount(); i++) {
                    float y = toPixelY(labelValue(axis, i, mYMin, mYMax));
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
            }
        }
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mPaint);
        }
    }

    /**
     * Draws the entries up to the animated share of the x range.
     */
    private void drawDataSet(Canvas canvas, ILineDataSet set, float density) {
        List<Entry> entries = set.getEntries();
        float xLimit = mXMin + (mXMax - mXMin) * mPhaseX;
        Path path = new Path();
        int drawn = 0;
        float lastX = 0;
        for (Entry e : entries) {
            // The cut-off is by x value, whereas the library's animateX reveals the entries by
            // their index.
            if (e.getX() > xLimit) {
                break;
            }
            lastX = toPixelX(e.getX());
            if (drawn++ == 0) {
                path.moveTo(lastX, toPixelY(e.getY()));
            } else {
                path.lineTo(lastX, toPixelY(e.getY()));
            }
        }
        if (drawn == 0) {
            return;
        }
        if (set.isDrawFilledEnabled()) {
            // The fill takes the line colour and closes at the bottom edge of the plot, where the
            // library uses the set's fill colour and fill formatter.
            Path fill = new Path(path);
            fill.lineTo(lastX, mContent.bottom);
            fill.lineTo(toPixelX(entries.get(0).getX()), mContent.bottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            mPaint.setAlpha(85);
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < drawn; i++) {
            Entry e = entries.get(i);
            float x = toPixelX(e.getX());
            float y = toPixelY(e.getY());
            // Circles are solid in the line colour with a fixed 4 dp radius; the set's circle
            // colours, radius and hole setting are not read.
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(x, y, 4f * density, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                // Values ignore the set's value formatter, text colour and text size.
                canvas.drawText(mDefaultFormat.format(e.getY()), x, y - 6f * density, mPaint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, AxisBase axis, float density) {
        for (LimitLine limitLine : axis.getLimitLines()) {
            mPaint.setStyle(Paint.Style.STROKE);
            // Every limit line gets a 1 dp stroke whatever its line width, its label keeps the
            // line colour instead of its text colour, and a disabled limit line is still drawn.
            mPaint.setStrokeWidth(density);
            mPaint.setColor(limitLine.getLineColor());
            mPaint.setPathEffect(limitLine.getDashPathEffect());
            Path line = new Path();
            if (axis == mXAxis) {
                float x = toPixelX(limitLine.getLimit());
                line.moveTo(x, mContent.top);
                line.lineTo(x, mContent.bottom);
            } else {
                float y = toPixelY(limitLine.getLimit());
                line.moveTo(mContent.left, y);
                line.lineTo(mContent.right, y);
            }
            canvas.drawPath(line, mPaint);
            mPaint.setPathEffect(null);

            if (limitLine.getLabel() == null || limitLine.getLabel().length() == 0) {
                continue;
            }
            mPaint.setStyle(Paint.Style.FILL);
            float textSize = mPaint.getTextSize();
            mPaint.setTextSize(limitLine.getTextSize() * density);
            LimitLine.LimitLabelPosition position = limitLine.getLabelPosition();
            boolean leftSide = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
            float offset = 4f * density;
            mPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            if (axis == mXAxis) {
                float x = toPixelX(limitLine.getLimit()) + (leftSide ? -offset : offset);
                mPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(limitLine.getLabel(), x, top ? mContent.top + mPaint.getTextSize() : mContent.bottom - offset, mPaint);
            } else {
                float y = toPixelY(limitLine.getLimit());
                float x = leftSide ? mContent.left + offset : mContent.right - offset;
                canvas.drawText(limitLine.getLabel(), x, top ? y - offset : y + mPaint.getTextSize() + offset / 2, mPaint);
            }
            mPaint.setTextSize(textSize);
        }
    }

    private void drawLabels(Canvas canvas, float pad) {
        mPaint.setStyle(Paint.Style.FILL);
        float textHeight = mPaint.getTextSize();
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mContent.bottom + pad + textHeight : mContent.top - pad;
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                float value = labelValue(mXAxis, i, mXMin, mXMax);
                canvas.drawText(format(mXAxis, value), toPixelX(value), y, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean leftAxis = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            mPaint.setColor(axis.getTextColor());
            mPaint.setTextAlign(leftAxis ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = leftAxis ? mContent.left - pad : mContent.right + pad;
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float value = labelValue(axis, i, mYMin, mYMax);
                canvas.drawText(format(axis, value), x, toPixelY(value) + textHeight / 3f, mPaint);
            }
        }
    }
}
