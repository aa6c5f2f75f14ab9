/*
 * Sets up a ViewPager once init is called. It sizes the pager to a quarter of the screen height
 * and gives it a negative page margin of a third of the screen width, so neighbouring pages
 * overlap the centre page. It also slows scrolling and installs a transformer that shrinks and
 * fades pages as they move away from the centre. When the pager becomes visible with a non-empty
 * adapter and an activated changed view, it runs a zero-distance fake drag on the next UI pass.
 * That drag sends the pager through its scroll handling, and so through the transformer, without
 * moving a page.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.ui.ViewPagerCustomDuration;
import dk.daldelia.android.util.PhoneUtils;

/**
 * ViewPager configured with a custom height, negative page margin and a scaling,
 * fading page transition for the spending charts
 */
public class SpendingOverviewChartViewPager extends ViewPagerCustomDuration {

    public SpendingOverviewChartViewPager(Context context) {
        super(context);
    }

    public SpendingOverviewChartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // All four conditions are required: the view is now visible, an adapter is set, the
        // adapter has at least one page, and the changed view is in the activated state.
        if (visibility == VISIBLE && getAdapter() != null && getAdapter().getCount() > 0 && changedView.isActivated()) {
            doFakeDrag();
        }
    }

    public void init() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Integer division, for example a 1920 px tall screen gives a 480 px pager.
        layoutParams.height = PhoneUtils.getScreenWidthAndHeight().getHeight() / 4;
        setLayoutParams(layoutParams);

        // With a 1080 px wide screen the margin is -360 px, so adjacent pages slide 360 px under
        // the current one and their edges stay in view.
        setPageMargin(-PhoneUtils.getScreenWidthAndHeight().getWidth() / 3);
        setScrollDurationFactor(4.5);

        // Keeps up to three pages on each side attached, so the overlapping neighbours exist to be
        // drawn and transformed.
        setOffscreenPageLimit(3);

        setPageTransformer(true, new CustomPageTransformer());
    }

    public void doFakeDrag() {
        // Posted so the drag runs after the current visibility change has been handled.
        // beginFakeDrag returns false when a real drag is in progress, and in that case nothing is
        // done.
        post(new Runnable() {
            @Override
            public void run() {
                if (beginFakeDrag()) {
                    float dragOffset = 0;
                    fakeDragBy(dragOffset);
                    endFakeDrag();
                }
            }
        });
    }

    /**
     * position is the page's offset from the current page: 0 is centred, -1 is one full page to
     * the left and 1 is one full page to the right.
     */
    private class CustomPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.8f;
        private static final float MIN_ALPHA = 0.3f;

        @Override
        public void transformPage(View page, float position) {
            int w = page.getWidth();
            int h = page.getHeight();

            // Pages more than one page width to the left are made fully transparent.
            if (position < -1) {
                // hide the page
                page.setAlpha(0);
            } else if (position <= 1) {
                // Modify the default slide transition

                // Scale the page down
                float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: with w=1000, h=480 and position=0.1, scale is 0.9, vertMargin is 24 and
                // horzMargin is 50, so the right-hand page is shifted by -50+12=-38 px toward the
                // centre. Its alpha is 0.3+0.5*0.7=0.65. At |position| of 0.2 or more the scale
                // stays at 0.8 and the alpha stays at 0.3.
                float vertMargin = h * (1 - scale) / 2;
                float horzMargin = w * (1 - scale) / 2;

                if (position < 0) {
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }

                page.setScaleX(scale);
                page.setScaleY(scale);

                // Fade the page relative to its size
                page.setAlpha(MIN_ALPHA +
                        (scale - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else {
                // Hide the page
                page.setAlpha(0);
            }
        }
    }
}
