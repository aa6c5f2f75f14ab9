/*
 * Renders the slices in proportion to their non-negative values on each onDraw, reusing two Paint
 * objects and one RectF for every arc and text. Setters store their state and call invalidate, and
 * setPieChart also resets the selection flags to match the new slice count. invertSelectionAtIndex
 * and unSelectAll only change flags; the next draw shifts each selected slice outwards along its
 * middle angle.
 */
package dk.daldelia.android.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A donut chart: each slice is drawn as an outer and an inner ring in its two colours, starting at
 * the top and going clockwise, with the slice's label outside it. Selected slices stand out from
 * the ring. The upper, center and lower texts are drawn in the hole.
 */
public class PieChart extends View {

    /**
     * Ring band as a share of the radius: the outer ring fills its outer 60% and the inner ring
     * its inner 40%, with no gap between them.
     */
    private static final float RING_SHARE = 0.30f;
    /**
     * How far a selected slice and its label move out, as a share of the radius.
     */
    private static final float SELECTED_OFFSET_SHARE = 0.06f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private PieChartDataSet[] dataSet = new PieChartDataSet[0];
    private boolean[] selected = new boolean[0];
    private String upperText;
    private String centerText;
    private String lowerText;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setPieChart(PieChartDataSet[] dataSet) {
        this.dataSet = dataSet == null ? new PieChartDataSet[0] : dataSet;
        // A fresh all-false array sized to the new data, so no selection carries over to the new
        // slices and onDraw can read selected[i] for every slice.
        this.selected = new boolean[this.dataSet.length];
        invalidate();
    }

    public void setUpperText(String upperText) {
        this.upperText = upperText;
        invalidate();
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
        invalidate();
    }

    public void setLowerText(String lowerText) {
        this.lowerText = lowerText;
        invalidate();
    }

    /**
     * Selects the slice at the index, or deselects it when it is selected.
     */
    public void invertSelectionAtIndex(int index) {
        // Indexes out of range are ignored instead of throwing.
        if (index >= 0 && index < selected.length) {
            selected[index] = !selected[index];
            invalidate();
        }
    }

    public void unSelectAll() {
        selected = new boolean[dataSet.length];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // room for the slice labels outside the ring
        float radius = Math.min(width, height) / 2f * 0.78f;
        // A view with no room inside its padding draws nothing at all.
        if (radius <= 0) {
            return;
        }
        float ring = radius * RING_SHARE;
        float total = 0;
        // Negative values count as zero here and in the sweep below, so such slices get no arc.
        for (PieChartDataSet slice : dataSet) {
            total += Math.max(0, slice.getValue());
        }
        // Set on every draw because drawCenterText changes the shared paint's size after the
        // labels.
        textPaint.setTextSize(radius * 0.11f);
        float start = -90f;
        // When total is 0, for example with no slices or all values 0, the loop does not run, so
        // there is no division by zero; the centre texts are still drawn.
        for (int i = 0; i < dataSet.length && total > 0; i++) {
            PieChartDataSet slice = dataSet[i];
            // Values 1 and 3 give total 4 and sweeps 90 and 270; starting at -90 puts the first
            // slice at the top, since Canvas angles run clockwise from the right.
            float sweep = 360f * Math.max(0, slice.getValue()) / total;
            float offset = selected[i] ? radius * SELECTED_OFFSET_SHARE : 0;
            double middle = Math.toRadians(start + sweep / 2f);
            float dx = (float) Math.cos(middle) * offset;
            float dy = (float) Math.sin(middle) * offset;
            // outer ring, then the thinner inner ring
            drawRing(canvas, cx + dx, cy + dy, radius - ring * 0.3f, ring * 0.6f, start, sweep, slice.getPaintSet().getOuterColor());
            drawRing(canvas, cx + dx, cy + dy, radius - ring * 0.8f, ring * 0.4f, start, sweep, slice.getPaintSet().getInnerColor());
            if (slice.getLabel() != null && slice.getLabel().length() > 0) {
                // The label sits 1.2 text sizes beyond the ring and moves out by the same offset
                // as its slice; the added third of the text size moves the baseline down, closer
                // to vertical centring.
                float labelRadius = radius + textPaint.getTextSize() * 1.2f + offset;
                canvas.drawText(slice.getLabel(), cx + (float) Math.cos(middle) * labelRadius,
                        cy + (float) Math.sin(middle) * labelRadius + textPaint.getTextSize() / 3f, textPaint);
            }
            start += sweep;
        }
        // Upper text above the centre, bold centre text just below it, lower text further down,
        // spaced in units of 0.16 of the radius.
        float line = radius * 0.16f;
        drawCenterText(canvas, upperText, cx, cy - line, radius * 0.10f, false);
        drawCenterText(canvas, centerText, cx, cy + line * 0.3f, radius * 0.16f, true);
        drawCenterText(canvas, lowerText, cx, cy + line * 1.3f, radius * 0.10f, false);
    }

    private void drawRing(Canvas canvas, float cx, float cy, float radius, float strokeWidth, float start, float sweep, int color) {
        slicePaint.setColor(color);
        slicePaint.setStrokeWidth(strokeWidth);
        // The stroke is centred on this radius, so half its width lies inside the radius and half
        // outside.
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, start, sweep, false, slicePaint);
    }

    private void drawCenterText(Canvas canvas, String text, float x, float y, float size, boolean bold) {
        // A null text is skipped and the paint is left unchanged.
        if (text == null) {
            return;
        }
        textPaint.setTextSize(size);
        textPaint.setFakeBoldText(bold);
        canvas.drawText(text, x, y, textPaint);
        // Reset so the slice labels drawn with the same paint on the next draw are not bold.
        textPaint.setFakeBoldText(false);
    }
}
