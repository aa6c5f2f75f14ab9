/*
 * A tab item view that enlarges its icon by how close the tab's horizontal center sits to a peak
 * point, and fades the icon as an enclosing AppBarLayout collapses. The containing list calls
 * doScale after handing over ScalingParameters through setScalingParameters; doScale turns the
 * tab's position into a factor and passes it to scale, which finds and caches the icon, title and
 * footer children on first use. onOffsetChanged is driven by the app bar's offset callbacks and
 * changes only the icon's alpha, so scroll scaling and collapse fading set different properties of
 * the same icon.
 */
package dk.daldelia.android.dashboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.material.appbar.AppBarLayout;

import dk.daldelia.android.dashboard.R;

public class SdcTab extends RelativeLayout implements AppBarLayout.OnOffsetChangedListener {

    private final static String TAG = SdcTab.class.getSimpleName();

    private int mAdapterPosition;
    /**
     * Last app bar offset handled; starting at 0 means an initial callback reporting 0 (fully
     * expanded) changes nothing.
     */
    private int mVerticalOffset = 0;
    private View mIcon;
    private View mFooter;
    private View mTitle;
    /**
     * Starts at 0, so the first scale call with any non-zero factor applies it.
     */
    private float mCurrentScaleFactor;
    private ScalingParameters mScalingParameters;

    public SdcTab(Context context) {
        this(context, null);
    }

    public SdcTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SdcTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScalingParameters(ScalingParameters scalingParameters){
        mScalingParameters = scalingParameters;
    }

    public int getAdapterPosition() {
        return mAdapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.mAdapterPosition = adapterPosition;
    }

    /**
     * Returns false and changes nothing until setScalingParameters has been called. Example with
     * pointScaleMax 540, scaleRadius 300 and scaleFactor 0.35: the area spans 240 to 840, and a
     * tab centered at 390 gets (390 - 240) / 300 * 0.35 = 0.175, so a scale of 1.175; outside the
     * area the scale is 1.0.
     */
    public boolean doScale(boolean isClicked){
        if(mScalingParameters == null){
            return false;
        }

        float scaleOffset = 0f;
        int pointMinScaleXPos = mScalingParameters.pointScaleMax - mScalingParameters.scaleRadius;
        int pointMaxScaleXPos = mScalingParameters.pointScaleMax + mScalingParameters.scaleRadius;
        // getWidth() / 2 is integer division, so an odd width puts the center half a pixel to the
        // left.
        float currentX = getX() + getWidth() / 2;
        // The bounds are exclusive, but the linear formulas give 0 at the bounds anyway, so the
        // scale is continuous there.
        boolean inScalingArea = currentX > pointMinScaleXPos && currentX < pointMaxScaleXPos;

        if(Log.isLoggable(TAG, Log.DEBUG)){
            Log.d(TAG, String.format("doScale, pointScaleMax: [%s], scaleRadius: [%s], currentX: [%s], inScalingArea: [%s]",
                    mScalingParameters.pointScaleMax, mScalingParameters.scaleRadius, currentX,inScalingArea));
        }

        if(inScalingArea){
            if(currentX < mScalingParameters.pointScaleMax){
                scaleOffset =
                        (currentX - pointMinScaleXPos) / mScalingParameters.scaleRadius * mScalingParameters.scaleFactor;
            }else if(currentX > mScalingParameters.pointScaleMax){
                scaleOffset =
                        (pointMaxScaleXPos - currentX) / mScalingParameters.scaleRadius * mScalingParameters.scaleFactor;
            }else{
                // Exactly at the peak the full scaleFactor is applied.
                scaleOffset = mScalingParameters.scaleFactor;
            }
        }

        // The computed offset is added to 1.0, so a tab outside the area keeps its natural size.
        scale(scaleOffset + 1.0f, isClicked);
        return true;
    }

    /**
     * The found view is cached in mIcon; while the lookup returns null it is repeated on every
     * call.
     */
    private View ensureIconView(){
        if (mIcon == null) {
            mIcon = findViewById(R.id.tabIcon);
        }

        return mIcon;
    }

    private View ensureFooter(){
        if (mFooter == null) {
            mFooter = findViewById(R.id.footer);
        }

        return mFooter;
    }

    private View ensureTitle(){
        if (mTitle == null) {
            mTitle = findViewById(R.id.tabTitle);
        }

        return mTitle;
    }

    private void scale(float scaleFactor, boolean isClicked) {
        ensureIconView();
        ensureFooter();
        ensureTitle();

        // Cancels any running view Animation on the three children before their properties are set
        // directly.
        mIcon.clearAnimation();
        mTitle.clearAnimation();
        mFooter.clearAnimation();

        // Pivot at the bottom center, so the icon grows upward and sideways while its bottom edge
        // stays put.
        mIcon.setPivotX(mIcon.getWidth() / 2);
        mIcon.setPivotY(mIcon.getHeight());

        if(Log.isLoggable(TAG, Log.DEBUG)){
            Log.d(TAG, "Scale first item, factor: [" + scaleFactor +"], pivotX:" + getPivotX() + ", pivotY:" + getPivotY()
                    + ", height: " + getHeight());
        }

        // Skips setScaleX/setScaleY when the factor is unchanged; the footer alpha below is still
        // set on every call.
        if(scaleFactor != mCurrentScaleFactor){
            mCurrentScaleFactor = scaleFactor;
            mIcon.setScaleX(scaleFactor);
            mIcon.setScaleY(scaleFactor);
        }

        // The footer is fully visible only when the caller passes isClicked, and fully hidden
        // otherwise.
        mFooter.setAlpha(isClicked ? 1.0f : 0.0f);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // AppBarLayout offsets are 0 when expanded and grow negative as it collapses; repeated
        // values are ignored.
        if(verticalOffset != mVerticalOffset){
            if(Log.isLoggable(TAG, Log.DEBUG)){
                Log.d(TAG, String.format("onOffsetChanged letsScale, verticalOffset [%s] ", verticalOffset));
            }

            mVerticalOffset = verticalOffset;
            ensureIconView();

            int scrollRange = appBarLayout.getHeight();

            View tabBar = appBarLayout.findViewById(R.id.recyclerView);
            float minimumHeight = tabBar.getMinimumHeight();
            // The fade runs over half the collapsible distance. Example: app bar height 400 and
            // tab bar minimum height 100 give a span of 150; offset -75 yields alpha 1 - 75/150 =
            // 0.5, and offset -200 exceeds the span, so alpha is clamped to 0.
            int animationSpan = (int) ((scrollRange - minimumHeight) / 2);
            float normalizedVerticalOffset = verticalOffset * -1f;
            float xAlpha = 1 - (normalizedVerticalOffset/animationSpan);
            if(normalizedVerticalOffset > animationSpan){
                xAlpha = 0.0f;
            }

            mIcon.clearAnimation();
            mIcon.setAlpha(xAlpha);
            if(Log.isLoggable(TAG, Log.DEBUG)){
                Log.d(TAG, String.format("onOffsetChanged, verticalOffset: [%s], appBarLayout.getHeight(): [%s], tabBar.minHeight(): [%s], animationSpan[%s], alpha: [%s]",
                        verticalOffset, appBarLayout.getHeight(), tabBar.getMinimumHeight(), animationSpan, xAlpha));
            }
        }
    }

    private void handleVerticalScroll() {
    }

    /**
     * Immutable inputs for doScale: the x coordinate of the peak, the half-width of the scaling
     * area, and the extra scale reached at the peak.
     */
    public static class ScalingParameters{
        public final int pointScaleMax;
        public final int scaleRadius;
        public final float scaleFactor;

        public ScalingParameters(int pointScaleMax, int scaleRadius, float scaleFactor) {
            this.pointScaleMax = pointScaleMax;
            this.scaleRadius = scaleRadius;
            this.scaleFactor = scaleFactor;
        }
    }
}
