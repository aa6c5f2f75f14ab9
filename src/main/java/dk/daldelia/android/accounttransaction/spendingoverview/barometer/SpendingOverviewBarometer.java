/*
 * Draws a horizontal bar whose width is a percentage of the screen width. The width is either set
 * at once or grown from zero over one second with deceleration. The background is a rounded
 * GradientDrawable whose fill comes from a hex color string.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.barometer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import dk.daldelia.android.Utils;
import dk.daldelia.android.util.PhoneUtils;

public class SpendingOverviewBarometer extends View {

    private ValueAnimator anim;
    private GradientDrawable gradientDrawable = new GradientDrawable();

    public SpendingOverviewBarometer(Context context, AttributeSet attrs) {
        super(context, attrs);

        gradientDrawable.setCornerRadius(20f);

    }

    public void startAnimation(int percentageWidth) {
        // The animated value runs from 0 to the target width in pixels, and each frame writes it
        // into the layout params. The view must already sit in a layout, since getLayoutParams is
        // used directly.
        anim = ValueAnimator.ofInt(0, calculateCorrectWidth(percentageWidth));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // The fixed 6 dp is added on top of the animated width, so even 0% leaves a short
                // rounded bar.
                layoutParams.width = val + Utils.dpToPx(6);
                setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(1000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Marks the view as in transient state so the framework does not recycle or reuse
                // it mid-animation.
                setHasTransientState(true);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setHasTransientState(false);
                // End and cancel both release the listeners and the animator, so a later
                // startAnimation builds a fresh one.
                animation.removeAllListeners();
                anim = null;

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setHasTransientState(false);
                animation.removeAllListeners();
                anim = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();


    }

    public void setBarometerWidth(int percentageWidth) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = calculateCorrectWidth(percentageWidth) + Utils.dpToPx(6);
        setLayoutParams(layoutParams);
    }

    public void setColor(String hexColor) {
        gradientDrawable.setColor(Color.parseColor(hexColor));
        // setBackground exists only from API 16, so older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(gradientDrawable);
        } else {
            setBackground(gradientDrawable);
        }
    }

    /**
     * Scales the screen width by the percentage, multiplying before dividing to keep precision.
     * Example: 1080 px wide at 40 gives 1080*40/100 = 432 px, and integer division truncates the
     * remainder.
     */
    private int calculateCorrectWidth(int percentageWidth) {

        // todo get correct width of barometer layout

        return PhoneUtils.getScreenWidthAndHeight().getWidth() * percentageWidth / 100;
    }
}
