/*
 * Fingerprint icon view that flashes a status colour and fades itself in. The success, warning and
 * error methods each pass one colour to animateBackgroundFrom, while animateShow and animateClear
 * work on the view's own alpha Animation.
 */
package dk.daldelia.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class FingerprintImageView extends android.widget.ImageView {
    public FingerprintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fingerprint drawable is set only when the XML gave no image, so an image set in XML
        // is kept.
        if(getDrawable() == null){
            setImageDrawable(getResources().getDrawable(R.drawable.ic_fingerprint));
        }
    }

    public void animateSuccess(){
        animateBackgroundFrom(Color.rgb(0, 155, 0));
    }

    public void animateWarning(){
        animateBackgroundFrom(Color.rgb(255, 100, 0));

    }

    public void animateError(){
        animateBackgroundFrom(Color.rgb(225, 0, 0));

    }

    public void animateShow() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(400);

        this.startAnimation(fadeIn);
    }

    public void animateClear(){
        // This stops the view Animation only; a tint ValueAnimator that is already running is not
        // touched.
        this.clearAnimation();
        this.setAnimation(null);
    }

    /**
     * Fades the drawable tint from the given color to black.
     */
    private void animateBackgroundFrom(int from){
        // Over 2000 ms each frame tints the drawable with the interpolated ARGB value, e.g.
        // success starts at rgb(0,155,0) and ends at black.
        ValueAnimator colorAnim = ValueAnimator.ofArgb(from, Color.BLACK);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                getDrawable().setTint((int) animator.getAnimatedValue());
            }

        });
        colorAnim.setDuration(2000);
        colorAnim.start();
    }
}
