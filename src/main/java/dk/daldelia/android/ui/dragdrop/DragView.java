package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The floating image that follows the finger during a drag: a copy of the dragged view's
 * snapshot in its own window above the activity. It is tinted while over a target that accepts
 * the drop.
 */
public class DragView extends View {

    private static final int DROPABLE_TINT = Color.argb(80, 46, 125, 50);

    private final Bitmap mBitmap;
    private final int mRegistrationX;
    private final int mRegistrationY;
    private final Paint mPaint = new Paint();
    private final WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private boolean mDropable;

    /**
     * @param bitmap        the snapshot; the part given by the texture rectangle is copied, so the
     *                      caller may recycle it afterwards
     * @param registrationX x of the touch point within the drag view
     * @param registrationY y of the touch point within the drag view
     */
    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY, int textureLeft,
            int textureTop, int textureWidth, int textureHeight) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        mBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        new Canvas(mBitmap).drawBitmap(bitmap,
                new Rect(textureLeft, textureTop, textureLeft + textureWidth, textureTop + textureHeight),
                new Rect(0, 0, textureWidth, textureHeight), null);
        mPaint.setAlpha(200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    public void setDropable(boolean dropable) {
        mDropable = dropable;
        mPaint.setColorFilter(dropable ? new PorterDuffColorFilter(DROPABLE_TINT, PorterDuff.Mode.SRC_ATOP) : null);
        invalidate();
    }

    public boolean isDropable() {
        return mDropable;
    }

    /**
     * Shows the drag view in a window of the given token, with the registration point under the
     * touch point (screen coordinates).
     */
    public void show(IBinder windowToken, int touchX, int touchY) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                touchX - mRegistrationX, touchY - mRegistrationY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.token = windowToken;
        mLayoutParams = lp;
        mWindowManager.addView(this, lp);
    }

    /**
     * Moves the drag view so the registration point is under the touch point.
     */
    public void move(int touchX, int touchY) {
        mLayoutParams.x = touchX - mRegistrationX;
        mLayoutParams.y = touchY - mRegistrationY;
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    public void remove() {
        mWindowManager.removeView(this);
    }
}
