package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

/**
 * Runs one drag at a time. Touch events from the drag layer move a floating DragView, send enter,
 * over and exit callbacks to registered drop targets, and end in a drop or a cancel.
 */
public class DragController {

    /** Indicates the drag is a move. */
    public static int DRAG_ACTION_MOVE = 0;
    /** Indicates the drag is a copy. */
    public static int DRAG_ACTION_COPY = 1;

    private static final String TAG = DragController.class.getSimpleName();

    private static final boolean PROFILE_DRAWING_DURING_DRAG = false;

    private static final int VIBRATE_DURATION = 15;

    /**
     * Static, so every controller shares these animations. fillAfter keeps a moved originator
     * hidden until endDrag starts toVisible.
     */
    private static final AlphaAnimation toInvisible = new AlphaAnimation(1, 0);
    private static final AlphaAnimation toVisible = new AlphaAnimation(0, 1);

    static {
        toVisible.setDuration(150);
        toInvisible.setDuration(150);
        toVisible.setFillAfter(true);
        toInvisible.setFillAfter(true);
    }

    /**
     * While set, both startDrag overloads return without starting a drag.
     */
    private boolean requestDisallowIntercept;
    private int layoutHeight;

    public interface DragListener {

        /**
         * A drag has begun
         * 
         * @param dragSource
         *            An object representing where the drag originated
         * @param dragAction
         *            The drag action: either {@link DragController#DRAG_ACTION_MOVE}
         *            or {@link DragController#DRAG_ACTION_COPY}
         */
        void onDragStart(DragSource<?> dragSource, int dragAction);

        /**
         * The drag has eneded
         */
        void onDragEnd(DragSource<?> dragSource);

        /**
         * The drag view has reached the bottom of the screen
         */
        void onScrollDown();

        /**
         * The drag view has reached the top area of the screen
         */
        void onScrollUp();
    }

    private DragListener mListener;

    /** The window token used as the parent for the DragView. */
    private IBinder mWindowToken;

    /** The view that moves around while you drag. */
    private DragView mDragView;

    /** The DragSource initiating the drag */
    private DragSource<?> mDragSource;

    /** X coordinate of the down event. */
    private float mMotionDownX;

    /** Y coordinate of the down event. */
    private float mMotionDownY;

    /** Info about the screen for clamping. */
    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    private Rect mRectTemp = new Rect();
    private final int[] mCoordinatesTemp = new int[2];
    private Context mContext;

    /** The x offset of the touch point from the upper-left of the dragView */
    private float mTouchOffsetX;

    /** The y offset of the touch point from the upper-left of the dragView */
    private float mTouchOffsetY;

    private DropTarget<?> mLastDropTarget;

    private ArrayList<DropTarget<?>> mDropTargets = new ArrayList<DropTarget<?>>();

    private Vibrator mVibrator;

    private boolean mDragging;

    private InputMethodManager mInputMethodManager;

    /**
     * The view that unhandled moves are dispatched to.
     */
    private View mMoveTarget;

    private View mOriginator;

    /**
     * @param context
     *            Used for system services and the drag view
     */
    public DragController(Context context) {
        mContext = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Starts a drag. The drag view is created from the view of the drag source.
     * 
     * @param source
     *            An object representing where the drag originated
     * @param dragAction
     *            The drag action: either {@link #DRAG_ACTION_MOVE} or {@link #DRAG_ACTION_COPY}
     * @param layoutHeight
     *            Height used to determine when the drag view triggers scrolling up
     */
    public void startDrag(DragSource<?> source, int dragAction, int layoutHeight) {
        if (requestDisallowIntercept) {
            return;
        }
        if (!source.allowDrag()) {
            return;
        }
        
        mOriginator = source.getView();
        this.layoutHeight = layoutHeight;

        // The drag view is built from a snapshot of the source view; a null snapshot aborts the
        // drag.
        final Bitmap b = getViewBitmap(mOriginator);

        Log.d(TAG, "Bitmap b != null: [" + (b != null) + "]");

        if (b == null) {
            // out of memory? In any case without a bitmap, we can't draw the drag view, so just abort the drag: 
            return;
        }

        final int[] loc = mCoordinatesTemp;
        mOriginator.getLocationOnScreen(loc);
        final int screenX = loc[0];
        final int screenY = loc[1];

        Log.d(TAG, "screenX: [" + screenX + "]");
        Log.d(TAG, "screenY: [" + screenY + "]");

        startDrag(b, screenX, screenY, 0, 0, b.getWidth(), b.getHeight(), source, dragAction);
        // Recycling has to stay after startDrag, because the DragView is constructed from this
        // bitmap there.
        b.recycle();

        // Only a move hides the originator. endDrag fades it in whether the drag was a move or a
        // copy.
        if (dragAction == DRAG_ACTION_MOVE) {
            mOriginator.startAnimation(toInvisible);
        }
    }

    /**
     * Starts a drag.
     * 
     * @param b
     *            The bitmap to display as the drag image.
     * @param originX
     *            The x position on screen where the drag started
     * @param originY
     *            The y position on screen where the drag started
     * @param source
     *            An object representing where the drag originated
     * @param dragAction
     *            The drag action: either {@link #DRAG_ACTION_MOVE} or {@link #DRAG_ACTION_COPY}
     */
    public void startDrag(Bitmap b, int originX, int originY, int textureX, int textureY, int textureWidth,
            int textureHeight, DragSource<?> source, int dragAction) {
        if (requestDisallowIntercept) {
            return;
        }
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mInputMethodManager.hideSoftInputFromWindow(mWindowToken, 0);

        if (mListener != null) {
            mListener.onDragStart(source, dragAction);
        }

        // Offset of the touch point from the view's top-left corner. A touch at (300, 500) on a
        // view at (250, 420) gives (50, 80). mMotionDownX/Y come from the ACTION_DOWN seen by
        // onInterceptTouchEvent, so that call must come before startDrag.
        final float registrationX = mMotionDownX - originX;
        final float registrationY = mMotionDownY - originY;

        mTouchOffsetX = registrationX;
        mTouchOffsetY = registrationY;

        mDragging = true;

        mDragSource = source;

        // Needs the VIBRATE permission at runtime.
        mVibrator.vibrate(VIBRATE_DURATION);

        mDragView = new DragView(mContext, b, (int) registrationX, (int) registrationY, textureX, textureY,
                textureWidth, textureHeight);
        mDragView.show(mWindowToken, (int) mMotionDownX, (int) mMotionDownY);
    }

    /**
     * Draw the view into a bitmap.
     */
    private Bitmap getViewBitmap(View v) {
        // Focus and pressed state are cleared so the snapshot shows the view at rest.
        v.clearFocus();
        v.setPressed(false);

        final boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        final int color = v.getDrawingCacheBackgroundColor();
        // A transparent cache background keeps transparency in the snapshot. A nonzero previous
        // colour means any existing cache used it, so that cache is destroyed and rebuilt.
        v.setDrawingCacheBackgroundColor(0);

        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        final Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            Log.e(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
            return null;
        }

        // A copy is taken because the cache is destroyed right after, and the view's caching
        // settings are then restored.
        final Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }

    /**
     * Call this from a drag source view like this:
     * 
     * <pre>
     * @Override
     * public boolean dispatchKeyEvent(KeyEvent event) {
     * 	return mDragController.dispatchKeyEvent(event)
     * 			|| super.dispatchKeyEvent(event);
     * }
     * </pre>
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every key event while a drag is active.
        return mDragging;
    }

    /**
     * Stop dragging without dropping.
     */
    public void cancelDrag() {
        endDrag();
    }

    private void endDrag() {
        // The mDragging check makes repeated calls harmless; listener and view cleanup run once
        // per drag.
        if (mDragging) {
            mDragging = false;
            if (mOriginator != null) {
                mOriginator.startAnimation(toVisible);
            }
            if (mListener != null) {
                mListener.onDragEnd(mDragSource);
            }
            if (mDragView != null) {
                mDragView.remove();
                mDragView = null;
            }
        }
    }

    /**
     * Call this from a drag source view.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "onInterceptTouchEvent mDragging: [" + mDragging + "]");
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Screen size is read only on ACTION_DOWN. Every later event in the gesture, including
            // those in onTouchEvent, is clamped against it.
            recordScreenSize();
        }

        // Clamped to [0, width - 1]: a raw x of 1100 on a 1080-pixel screen becomes 1079, and -5
        // becomes 0.
        final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mMotionDownX = screenX;
            mMotionDownY = screenY;
            // Reset so the first move of a new gesture produces onDragEnter instead of onDragOver.
            mLastDropTarget = null;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            drop(screenX, screenY);
            break;
        }

        // Returning true while dragging makes the layout send the rest of the gesture to
        // onTouchEvent.
        return mDragging;

    }
    
    void setMoveTarget(View view) {
        mMoveTarget = view;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mMoveTarget != null && mMoveTarget.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Call this from a drag source view.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }

        final int action = ev.getAction();
        final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Remember where the motion event started
            mMotionDownX = screenX;
            mMotionDownY = screenY;
            break;
        case MotionEvent.ACTION_MOVE:
            // The drag view follows the raw position, while hit testing uses the clamped values.
            mDragView.move((int) ev.getRawX(), (int) ev.getRawY());

            // Drop on someone?
            final int[] coordinates = mCoordinatesTemp;
            final DropTarget<?> dropTarget = findDropTarget(screenX, screenY, coordinates);
            if (dropTarget != null) {
                Log.d(TAG, "Droptarget found");
                // Same target as last move: onDragOver. New target: exit the old one, then enter
                // the new one. No target: exit the last one.
                if (mLastDropTarget == dropTarget) {
                    dropTarget.onDragOver(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                            (int) mTouchOffsetY, mDragView);
                } else {
                    if (mLastDropTarget != null) {
                        mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                                (int) mTouchOffsetY, mDragView);
                    }
                    dropTarget.onDragEnter(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                            (int) mTouchOffsetY, mDragView);
                }
            } else {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                            (int) mTouchOffsetY, mDragView);
                }
            }
            mLastDropTarget = dropTarget;

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mDragView.getLayoutParams();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // A 1920-pixel screen with layoutHeight 1600 gives maxY 320, so scroll-up fires when
            // the drag view's top is at or above 320.
            int maxY = metrics.heightPixels - layoutHeight;

            // Reaching the bottom edge takes priority over scrolling up.
            if (mListener != null) {
                if ((params.y + mDragView.getHeight()) >= metrics.heightPixels) {
                    mListener.onScrollDown();
                } else {
                    if (params.y <= maxY) {
                        mListener.onScrollUp();
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            drop(screenX, screenY);
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel seen here ends the drag without dropping.
            cancelDrag();
            break;
        }

        return true;
    }

    private void drop(float x, float y) {
        if (mDragging) {
            final int[] coordinates = mCoordinatesTemp;
            final DropTarget<?> dropTarget = findDropTarget((int) x, (int) y, coordinates);
            if (dropTarget != null) {
                // Exit runs first, so the target restores its background before handling the drop.
                // The drag ends whether or not drop accepts it.
                dropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragView);
                dropTarget.drop(mDragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragView);
                endDrag();
            } else {
                endDrag();
            }
        } else {
            endDrag();
        }
    }

    /**
     * Find the drop target beneath the motion event and return it. Within the droptarget, the coordinates of the
     * motion event are calculated and stored in the <code>targetCoordinates</code> array. If the point is not within
     * a drop target, <code>null</code> is returned.
     * 
     */
    private DropTarget<?> findDropTarget(int x, int y, int[] targetCoordinates) {
        final Rect r = mRectTemp;
        final ArrayList<DropTarget<?>> dropTargets = mDropTargets;
        // Searched from the end, so a target added later wins where targets overlap.
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            final DropTarget<?> target = dropTargets.get(i);
            target.getHitRect(r);
            target.getLocationOnScreen(targetCoordinates);
            // The hit rect is in parent coordinates; shifting it by screen location minus left/top
            // moves it to screen coordinates. Rect (100,200)-(300,260) with left 100, top 200 and
            // screen location (100,450) becomes (100,450)-(300,510).
            r.offset(targetCoordinates[0] - target.getLeft(), targetCoordinates[1] - target.getTop());
            if (r.contains(x, y)) {
                // The output coordinates become relative to the target's top-left corner.
                targetCoordinates[0] = x - targetCoordinates[0];
                targetCoordinates[1] = y - targetCoordinates[1];
                return target;
            }
        }
        return null;
    }

    private void recordScreenSize() {
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
                mDisplayMetrics);
    }

    /**
     * Clamp val within the range [min, max)
     */
    private static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            // The upper bound is exclusive: a value equal to max returns max - 1.
            return max - 1;
        } else {
            return val;
        }
    }

    public void setWindowToken(IBinder token) {
        mWindowToken = token;
    }

    public void setDragListener(DragListener dragListener) {
        mListener = dragListener;
    }

    public void removeDragListener(DragListener dragListener) {
        mListener = null;
    }

    /**
     * Add a DropTarget to the list of potential places to drop.
     */
    public void addDropTarget(DropTarget<?> target) {
        mDropTargets.add(target);
    }

    /**
     * Don't send drop events to <em>target</em> any more.
     */
    public void removeDropTarget(DropTarget<?> target) {
        mDropTargets.remove(target);
    }
    
    /**
     * This removes all drop targets from the controller.
     */
    public void removeAllDropTargets() {
        // The list is replaced with a new one rather than cleared.
        mDropTargets = new ArrayList<DropTarget<?>>();
    }
    
    public void setRequestDisallowIntercept(boolean requestDisallowIntercept) {
        this.requestDisallowIntercept = requestDisallowIntercept;
    }

}
