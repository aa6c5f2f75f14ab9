/*
 * Builds a drag shadow from a bitmap snapshot of a view, drawn over an optional background and
 * scaled by a factor. The factories fall back to a theme-attribute background and a scale of 0.8.
 * The constructor copies the view's drawing cache once. onProvideShadowMetrics then sizes both
 * drawables, and onDrawShadow paints them in that order.
 */
package dk.daldelia.android.ui.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ResourceUtils;

/*
* Creates a scaled drag shadow (default scale is 0.8)
*/
public class SdcDragShadowBuilder extends View.DragShadowBuilder {
    public static final double SCALE_FACTOR_DEFAULT = 0.8;
    private final Drawable mViewShadow;
    private final Drawable mBackground;
    private final double mScaleFactor;

    //  Factories

    public static SdcDragShadowBuilder getInstance(View view) {
        return getInstance(view, SCALE_FACTOR_DEFAULT);
    }

    public static SdcDragShadowBuilder getInstance(View view, double scaleFactor) {
        return getInstance(view,
                ResourceUtils.getDrawableFromAttribute(view.getContext(), R.attr.dragSourceBackground),
                scaleFactor);
    }

    public static SdcDragShadowBuilder getInstance(View view, Drawable background) {
        return getInstance(view, background, SCALE_FACTOR_DEFAULT);
    }

    public static SdcDragShadowBuilder getInstance(View view, Drawable background, double scaleFactor) {
        return new SdcDragShadowBuilder(view, background, scaleFactor);
    }

    //  Constructor

    private SdcDragShadowBuilder(View view, Drawable background, double scaleFactor) {
        super(view);
        // The view's cache setting is saved and restored, so the snapshot leaves it as the caller
        // had it; the bitmap is copied because it must stay valid after that.
        boolean wasCacheEnabled = view.isDrawingCacheEnabled();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap cache = view.getDrawingCache();
        Bitmap bitmap = cache != null ? cache.copy(cache.getConfig(), false) : null;
        view.setDrawingCacheEnabled(wasCacheEnabled);
        mViewShadow = new BitmapDrawable(view.getContext().getResources(), bitmap);
        mBackground = background;
        mScaleFactor = scaleFactor;
    }

    //  Public APIs

    @Override
    public void onProvideShadowMetrics (Point size, Point touch) {
        // Casting to int truncates: a 201 x 100 view at 0.8 gives 160.8 → 160 and 80, and
        // setBounds scales the snapshot into that box.
        int width = (int)(getView().getWidth() * mScaleFactor);
        int height = (int)(getView().getHeight() * mScaleFactor);
        mViewShadow.setBounds(0, 0, width, height);

        if (mBackground != null) {
            // The background gets the same bounds, so it fills exactly the area behind the scaled
            // view image.
            mBackground.setBounds(0, 0, width, height);
        }

        // Sets the size parameter's width and height values. These get back to the system
        // through the size parameter.
        size.set(width, height);

        // Sets the touch point horizontally centered at the bottom edge of the drag shadow
        touch.set(width / 2, height);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // The background is painted first so the view image lies on top of it.
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
        mViewShadow.draw(canvas);
    }

}
