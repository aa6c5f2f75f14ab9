/*
 * Slides views open or shut by animating their layout height, with the duration tied to that
 * height in density-independent pixels. Expand measures the view's natural height against its
 * parent's width, grows it from one pixel, and ends at wrap_content. Collapse shrinks the view
 * from its current measured height and hides it with GONE when done. Optional listeners receive
 * start, end and repeat callbacks after these built-in steps.
 */
package dk.daldelia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;

public class AnimationUtils {


    //Animation that expands a view
    public static void expand(final View view, final float durationFactor) {
        expand(view, durationFactor, null);
    }

    public static void expand(final View view, final float durationFactor, final AnimationListener animationListener) {
        // Measuring at the parent's exact width with an unspecified height gives the height the
        // content needs. The parent must be a View that has already been laid out, so that its
        // width is known.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Switching to wrap_content on the last frame lets the view follow later content
                // changes instead of keeping a fixed pixel height.
                view.getLayoutParams().height = interpolatedTime == 1? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        float computeDuration = (float) targetHeight / view.getContext().getResources().getDisplayMetrics().density;
        // Example: 300 px at density 2 is 150 dp, which gives 150 ms at factor 1 and 75 ms at
        // factor 0.5.
        animation.setDuration((int) (computeDuration * durationFactor));
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Starting from one pixel before making the view visible lets it grow from a
                // near-empty height rather than appear at its current layout height.
                view.getLayoutParams().height = 1;
                view.setVisibility(View.VISIBLE);
                if (animationListener != null) {
                    animationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(animation);
                }
            }
        });
        animation.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(animation);
    }

    /**
     * A factor of 1 keeps the rate of one millisecond per dp; larger values slow the animation.
     */
    public static final float DEFAULT_DURATION_FACTOR = 1f;

    public static void expand(final View view) {
        expand(view, DEFAULT_DURATION_FACTOR, null);
    }

    public static void collapse(final View view) {
        collapse(view, DEFAULT_DURATION_FACTOR, null);
    }

    public static void collapse(final View view, final float durationFactor) {
        collapse(view, durationFactor, null);
    }

 //animation that collapses a view
    public static void collapse(final View view, final float durationFactor, final AnimationListener animationListener) {

        // The start height is the last measured one. A view that was never measured collapses from
        // zero with a zero duration.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame is skipped, which leaves the height at the last computed value;
                // onAnimationEnd then removes the view with GONE.
                if (interpolatedTime != 1) {
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        float computeDuration = (float) initialHeight / view.getContext().getResources().getDisplayMetrics().density;
        // No interpolator is set here, so Animation's default applies, unlike the accelerating
        // curve used by expand.
        animation.setDuration((int) (computeDuration * durationFactor));
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                if (animationListener != null) {
                    animationListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationListener != null) {
                    animationListener.onAnimationRepeat(animation);
                }
            }
        });
        view.startAnimation(animation);
    }

}
