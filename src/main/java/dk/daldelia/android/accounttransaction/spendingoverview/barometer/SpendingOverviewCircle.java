/*
 * Builds a circular ImageView from up to three stacked layers: an oval fill, a tinted bitmap icon
 * and a 1 dp oval outline. Each layer is present only when its argument is given. Colors are hex
 * strings passed to Color.parseColor, and -1 as the resource id means no icon. The XML constructor
 * maps styled attributes onto the same arguments, dropping the fill, icon or outline when its use
 * or show flag turns it off. All constructors and initialize overloads end in the four-argument
 * builder.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.barometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class SpendingOverviewCircle extends ImageView {

    public SpendingOverviewCircle(Context context, String fillColor, String drawableColor, String strokeBorderColor, int drawableResId) {
        super(context);
        initialize(fillColor, drawableColor, strokeBorderColor, drawableResId);
    }

    public SpendingOverviewCircle(Context context, String fillColor, String drawableColor) {
        super(context);
        initialize(fillColor, drawableColor, null, -1);
    }

    public SpendingOverviewCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpendingOverviewCircle);
        // Attribute defaults: fill on, outline off, icon shown.
        boolean useFillColor = ta.getBoolean(R.styleable.SpendingOverviewCircle_use_fill_color, true);
        String fillColor = ta.getString(R.styleable.SpendingOverviewCircle_fill_color);
        boolean useStrokeBorderColor = ta.getBoolean(R.styleable.SpendingOverviewCircle_use_stroke_border_color, false);
        String strokeBorderColor = ta.getString(R.styleable.SpendingOverviewCircle_stroke_border_color);
        boolean showDrawableResource = ta.getBoolean(R.styleable.SpendingOverviewCircle_show_drawable_resource, true);
        // The resource id is stored as a plain integer attribute, with -1 meaning no icon.
        int drawableResourceId = ta.getInt(R.styleable.SpendingOverviewCircle_drawable_resource_id, -1);
        String drawableResourceColor = ta.getString(R.styleable.SpendingOverviewCircle_drawable_resource_color);
        // The icon color is passed only when an icon will actually be drawn, and the icon id
        // becomes -1 when it is hidden or unset.
        initialize( useFillColor ? fillColor : null,
                    (!showDrawableResource || drawableResourceId == -1)? null : drawableResourceColor,
                    useStrokeBorderColor ? strokeBorderColor: null,
                    (showDrawableResource && drawableResourceId != -1)? drawableResourceId : -1);
        ta.recycle();
    }

    /**
     * Shorthand that tints any icon white. Example: ("#00AA00", some icon) gives a white icon
     * inset on a green disc, while ("#00AA00", -1) gives only the green disc.
     */
    public void initialize(String fillColor, int drawableResourceId) {
        initialize(fillColor, (drawableResourceId == -1)? null : "#FFFFFF", null, drawableResourceId);
    }

    public void initialize(String fillColor, String drawableColor, String strokeBorderColor, int drawableResourceId) {
        List<Drawable> drawableList = new ArrayList<>();
        if (fillColor != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(fillColor != null ? (Color.parseColor(fillColor)) : Color.TRANSPARENT);
            drawableList.add(gd);
        }

        if (drawableResourceId != -1) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableResourceId);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // SRC_ATOP recolors only the bitmap's opaque pixels, turning the icon into a single
            // flat color; the default is white.
            drawable.setColorFilter(drawableColor != null ? (Color.parseColor(drawableColor)) : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            drawableList.add(drawable);
        }

        if (strokeBorderColor != null) {
            final GradientDrawable drawableBorder = new GradientDrawable();
            drawableBorder.setShape(GradientDrawable.OVAL);
            drawableBorder.setStroke(PhoneUtils.dpToPx(1), Color.parseColor(strokeBorderColor));
            drawableList.add(drawableBorder);

        }

        LayerDrawable imageThroughLayer = null;
        if (drawableList.size() > 0) {
            // Layers are drawn in list order, so the outline lies over the icon, which lies over
            // the fill.
            imageThroughLayer = new LayerDrawable(drawableList.toArray(new Drawable[drawableList.size()]));
        }

        if (drawableColor != null && drawableResourceId != -1) {
            // Layer 1 is the icon when a fill layer sits at index 0; the 5 dp inset on each side
            // leaves a ring of fill around the icon.
            imageThroughLayer.setLayerInset(1, PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5));
        }

        // With no layers at all, the view keeps whatever drawable it already had.
        if (imageThroughLayer != null) {
            setImageDrawable(imageThroughLayer);
        }
    }
}
