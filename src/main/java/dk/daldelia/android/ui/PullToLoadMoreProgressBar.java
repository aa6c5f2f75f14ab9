/*
 * Draws a filled, rounded bar centred in the view whose width is progress/MAX of the view's width.
 * Each setter stores its value and calls invalidate so onDraw repaints, and setProgress clamps
 * first, so onDraw can rely on a value in 0..100.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar that shows how far a list has been pulled towards loading more: it grows from the
 * middle outwards, reaching the full width at getMax().
 */
public class PullToLoadMoreProgressBar extends View {

    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float cornerRadius;
    private int progress;

    public PullToLoadMoreProgressBar(Context context) {
        this(context, null);
    }

    public PullToLoadMoreProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setProgressBarColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgressBarCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    /**
     * Values outside 0..getMax() are clamped.
     */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return MAX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 0 nothing is drawn, so an idle bar leaves the view blank.
        if (progress == 0) {
            return;
        }
        // The int product is divided as a float: width 400 at progress 25 gives 10000 / 100 / 2 =
        // 50, a 100-pixel bar from x 150 to x 250.
        float halfWidth = getWidth() * progress / (float) MAX / 2f;
        float center = getWidth() / 2f;
        bar.set(center - halfWidth, 0, center + halfWidth, getHeight());
        canvas.drawRoundRect(bar, cornerRadius, cornerRadius, paint);
    }
}
