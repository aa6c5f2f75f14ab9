/*
 * Clips the image to a circle on every draw. The path is rebuilt from the view's current size each
 * time, so the circle follows any resize.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its image cut to the largest circle that fits the view.
 */
public class SdcCircleImageView extends ImageView {

    private final Path mCirclePath = new Path();

    public SdcCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCirclePath.reset();
        // The radius is half the shorter side. For example, a 200×120 view gets a circle of radius
        // 60 centred at (100, 60).
        mCirclePath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving before the clip and restoring after keeps the clip from affecting anything drawn
        // later on the same canvas.
        canvas.save();
        canvas.clipPath(mCirclePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
