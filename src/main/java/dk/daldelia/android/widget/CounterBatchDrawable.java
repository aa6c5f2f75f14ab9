/*
 * Draws a round count badge, a themed background drawable with centred text, at a spot on the
 * canvas chosen by a gravity value. The constructor reads the background, text colour, radius and
 * margins from the CounterBatchStyle theme style, and sets the text size from the length of the
 * text it is given. On each draw, getBatchRect picks one of three placement methods, each
 * returning a square two radii wide, and the text is centred in that square. Alpha, colour filter
 * and opacity apply to the background only, not to the text paint.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import dk.daldelia.android.R;

public class CounterBatchDrawable extends Drawable {
    private final TextPaint mBatchTextPaint = new TextPaint();
    private final int mBatchRadius;
    private final Drawable mCounterBatch;
    private CharSequence mCountText;
    private int mGravity;
    /**
     * Values 0 to 3 place the badge on an ellipse inscribed in the canvas, 4 to 7 place it in a
     * corner inset by the margins, and 8 places it at the canvas centre; getBatchRect dispatches
     * on these ranges.
     */
    public static final int GRAVITY_SOUTH_EAST = 0;
    public static final int GRAVITY_SOUTH_WEST = 1;
    public static final int GRAVITY_NORTH_WEST = 2;
    public static final int GRAVITY_NORTH_EAST = 3;
    public static final int GRAVITY_TOP_LEFT = 4;
    public static final int GRAVITY_TOP_RIGHT = 5;
    public static final int GRAVITY_BOTTOM_LEFT = 6;
    public static final int GRAVITY_BOTTOM_RIGHT = 7;
    public static final int GRAVITY_CENTER = 8;
    private int mLeftRightMargin;
    private int mTopBottomMargin;

    public CounterBatchDrawable(Context context) {
        this(context, null);
    }

    public CounterBatchDrawable(Context context, CharSequence countText) {
        this(context, countText, GRAVITY_NORTH_WEST);
    }

    public CounterBatchDrawable(Context context, CharSequence countText,
                                int gravity) {
        // Null text becomes an empty string, so length() below never sees null and draw() shows
        // nothing.
        mCountText = TextUtils.isEmpty(countText) ? "" : countText;
        mGravity = gravity;

        TypedArray ta = context.getTheme()
                .obtainStyledAttributes(null, R.styleable.CounterBatch, 0,
                        R.style.CounterBatchStyle);

        mCounterBatch = ta.getDrawable(R.styleable.CounterBatch_batch_background);

        mBatchTextPaint.setAntiAlias(true);
        mBatchTextPaint.setTextAlign(Paint.Align.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        // The size is fixed here from the starting length and is not recomputed by setCountText.
        // With density 2, one character gets 32 px and two get 24 px; three or more, and also
        // empty text, get 20 px.
        switch (mCountText.length()) {
            case 1:
                mBatchTextPaint.setTextSize(16 * density);
                break;
            case 2:
                mBatchTextPaint.setTextSize(12 * density);
                break;
            default:
                mBatchTextPaint.setTextSize(10 * density);
                break;
        }
        mBatchTextPaint.setColor(ta.getColor(
                R.styleable.CounterBatch_batch_text_color, 0));
        // getDimension returns pixels and the cast truncates, so 20.7 px becomes 20.
        mBatchRadius = (int) ta
                .getDimension(R.styleable.CounterBatch_batch_radius, 0);
        mTopBottomMargin = (int) ta
                .getDimension(R.styleable.CounterBatch_vertical_margin, 0);
        mLeftRightMargin = (int) ta
                .getDimension(R.styleable.CounterBatch_horizontal_margin, 0);
        // The TypedArray must be recycled after the last read, which is why every attribute is
        // read before this call.
        ta.recycle();
    }

    public CharSequence getCountText() {
        return this.mCountText;
    }

    public void setCountText(CharSequence countText) {
        this.mCountText = countText;
    }

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty or null text skips the background as well, so no badge appears at all.
        if (TextUtils.isEmpty(mCountText)) {
            return;
        }
        Rect batchRect = getBatchRect(canvas);
        mCounterBatch.setBounds(batchRect);
        mCounterBatch.draw(canvas);
        // shift the baseline so the text is vertically centered on the batch
        int textOffset = (int) ((mBatchTextPaint.descent() + mBatchTextPaint.ascent()) / 2);
        // Every placement method returns a rect 2 * mBatchRadius wide, so left + radius is its
        // centre. With ascent -30 and descent 8, textOffset is -11 and the baseline sits 11 px
        // below the centre.
        int x = batchRect.left + mBatchRadius;
        int y = batchRect.top + mBatchRadius - textOffset;
        canvas.drawText(mCountText.toString(), x, y, mBatchTextPaint);
    }

    private Rect getBatchRect(Canvas canvas) {
        // The corner gravities and the centre have their own methods; 0 to 3 and any unknown value
        // go to the ellipse placement.
        switch (mGravity) {
            case GRAVITY_TOP_LEFT:
            case GRAVITY_TOP_RIGHT:
            case GRAVITY_BOTTOM_LEFT:
            case GRAVITY_BOTTOM_RIGHT:
                return getBatchRectCorners(canvas);

            case GRAVITY_CENTER:
                return getBatchRectByCenter(canvas);

            default:
                return getBatchRectByRadius(canvas);
        }
    }

    private Rect getBatchRectByCenter(Canvas canvas) {
        int xCenter = canvas.getWidth() / 2;
        int yCenter = canvas.getHeight() / 2;
        return new Rect(xCenter - mBatchRadius, yCenter - mBatchRadius,
                xCenter + mBatchRadius, yCenter + mBatchRadius);
    }

    /**
     * Only called for gravities 4 to 7; any other value throws. Example: canvas width 200,
     * horizontal margin 10 and radius 20 with TOP_RIGHT give right 190 and left 150.
     */
    private Rect getBatchRectCorners(Canvas canvas) {
        int imgWidth = mBatchRadius * 2;

        int imgHeight = mBatchRadius * 2;

        int left;
        int top;
        int right;
        int bottom;

        switch (mGravity) {
            case GRAVITY_TOP_LEFT:
                top = 0 + mTopBottomMargin;
                bottom = top + imgHeight;
                left = 0 + mLeftRightMargin;
                right = left + imgWidth;
                break;
            case GRAVITY_TOP_RIGHT:
                top = 0 + mTopBottomMargin;
                bottom = top + imgHeight;
                right = canvas.getWidth() - mLeftRightMargin;
                left = right - imgWidth;
                break;
            case GRAVITY_BOTTOM_LEFT:
                bottom = canvas.getHeight() - mTopBottomMargin;
                top = bottom - imgHeight;
                left = 0 + mLeftRightMargin;
                right = left + imgWidth;
                break;
            case GRAVITY_BOTTOM_RIGHT:
                bottom = canvas.getHeight() - mTopBottomMargin;
                top = bottom - imgHeight;
                right = canvas.getWidth() - mLeftRightMargin;
                left = right - imgWidth;
                break;
            default:
                throw new IllegalStateException(
                        "gravity not supported by this method");
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * The angle goes clockwise from east because screen y grows downward, so 45 is lower right.
     * Unknown gravity falls back to 315, upper right. Example: a 100 x 100 canvas at 45 degrees
     * gives centre 50 + 50 * 0.707, which is 85 on both axes.
     */
    private Rect getBatchRectByRadius(Canvas canvas) {
        double angle;
        switch (mGravity) {
            case GRAVITY_SOUTH_EAST:
                angle = 45;
                break;
            case GRAVITY_SOUTH_WEST:
                angle = 135;
                break;
            case GRAVITY_NORTH_WEST:
                angle = 225;
                break;
            case GRAVITY_NORTH_EAST:
            default:
                angle = 315;
                break;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // This is integer division, so a 101 px wide canvas gives an x radius of 50.
        int xRadius = width / 2;
        int yRadius = height / 2;

        int centerX = xRadius;
        int centerY = yRadius;

        int xCircle = (int) (centerX + (xRadius * (Math.cos(Math
                .toRadians(angle)))));
        int yCircle = (int) (centerY + (yRadius * (Math.sin(Math
                .toRadians(angle)))));

        // All four edges shift by 12 px, so the square keeps its 2 * radius size but its centre
        // sits 12 px right of and below the point on the ellipse.
        int left = xCircle - mBatchRadius + 12;
        int top = yCircle - mBatchRadius + 12;
        int right = xCircle + mBatchRadius + 12;
        int bottom = yCircle + mBatchRadius + 12;

        return new Rect(left, top, right, bottom);
    }

    /**
     * Only the background drawable gets the alpha; the text paint keeps its own colour and alpha.
     */
    @Override
    public void setAlpha(int alpha) {
        mCounterBatch.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mCounterBatch.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return mCounterBatch.getOpacity();
    }
}
