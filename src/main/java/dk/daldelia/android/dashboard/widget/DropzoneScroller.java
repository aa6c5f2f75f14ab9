/*
 * Auto-scrolls a scrolling view by animating its scrollY either to the very top or to the bottom
 * of its content. The speed is derived from the distance left to scroll. startScrolling runs at
 * most one animation at a time, and stopScrolling cancels it. The callback hears true when the
 * animation starts and false when it ends or is cancelled. The scroll view is the visible
 * viewport, and the container view is its content; their heights fix the bottom scroll position.
 */
package dk.daldelia.android.dashboard.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class DropzoneScroller {

    public static final int DIRECTION_FORWARD = 1;
    public static final int DIRECTION_BACKWARD = 2;

    private static final String TAG = DropzoneScroller.class.getSimpleName();

    /**
     * Base duration in milliseconds; the actual duration is this value times (remaining scroll /
     * viewport height + 1).
     */
    private final int mDurationConstant;
    private final View mDropzoneContainerView;
    private final View mDropzoneScrollView;
    private final Callback mCallback;
    private ObjectAnimator mObjectAnimator;

    public DropzoneScroller(int duration, View scrollView, View containerView, Callback callback) {
        mDurationConstant = duration;
        mDropzoneScrollView = scrollView;
        mDropzoneContainerView = containerView;
        mCallback = callback;
    }

    /**
     * Cancelling an ObjectAnimator fires onAnimationCancel and then onAnimationEnd, so the
     * callback receives scrolling(false) twice here. Clearing the field lets the next
     * startScrolling begin a fresh animation.
     */
    public void stopScrolling() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
            mObjectAnimator = null;
        }
    }

    /**
     * mObjectAnimator is cleared only by stopScrolling, not when an animation finishes on its own,
     * so after a completed scroll stopScrolling must be called before startScrolling can scroll
     * again.
     */
    public void startScrolling(int direction) {
        if (mObjectAnimator != null) {
            //already scrolling
            return;
        }

        smoothScroll(direction);
    }

    private void smoothScroll(int direction) {
        int finalScroll;
        int remainingScroll;

        int scrollViewHeight = mDropzoneScrollView.getHeight();
        int dropzoneHeight = mDropzoneContainerView.getHeight();

        if (direction == DIRECTION_FORWARD) {
            //forward, bottom
            finalScroll = dropzoneHeight - scrollViewHeight;
        } else {
            //backward top
            finalScroll = 0;
        }

        if (direction == DIRECTION_BACKWARD) {
            //scroll remaining to top
            remainingScroll = mDropzoneScrollView.getScrollY();
        } else {
            //scroll remaining to bottom
            remainingScroll = dropzoneHeight - mDropzoneScrollView.getScrollY() - scrollViewHeight;
        }

        //duration factor, determined by scrollView height and the remaining scroll
        float durationFactor = (float) remainingScroll / scrollViewHeight + 1;
        // Example: viewport 500, content 1500, scrollY 200, forward: finalScroll is 1000,
        // remaining is 800, factor is 2.6, so a constant of 300 gives 780 ms; backward from the
        // same spot gives remaining 200, factor 1.4 and 420 ms.
        int duration = (int) (mDurationConstant * durationFactor);

        Log.d(TAG, String.format("smoothScroll, finalScroll: %s, remainingScroll: %s, durationFactor: %s, duration: %s", finalScroll, remainingScroll, durationFactor, duration));

        // Only an end value is given, so the animation starts from the view's current getScrollY
        // and drives setScrollY up to finalScroll.
        mObjectAnimator = ObjectAnimator.ofInt(mDropzoneScrollView, "scrollY", finalScroll).setDuration(duration);
        // The linear interpolator keeps the scroll speed constant from start to end.
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mCallback != null) {
                    mCallback.scrolling(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCallback != null) {
                    mCallback.scrolling(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mCallback != null) {
                    mCallback.scrolling(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mObjectAnimator.start();
    }

    /**
     * Receives true when scrolling begins and false when it ends or is cancelled.
     */
    public interface Callback {
        void scrolling(boolean scrolling);
    }

}
