package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

/**
 * Label, value and tinted icon item in a row.
 */
public class LabelValueIconItem extends LinearLayout {

	private TypedArray typedArray;

	public LabelValueIconItem(Context context) {
		// Nothing is inflated here. The layout appears only when setup runs, as the four-argument
		// constructor does.
		super(context);
	}

	public LabelValueIconItem(Context context, AttributeSet atts) {
		super(context, atts);

		// TypedArray is used to extract the label and values from the XML attributes.
		// Notice that we are getting the styleable R.styleable.LabelValueItem.

		typedArray = context.obtainStyledAttributes(atts, R.styleable.LabelValueItem);

		// After extracting the label and values, we need to recycle the typedArray.
		String label, color;
		try {
			label = typedArray.getString(R.styleable.LabelValueItem_value_item_label);
			typedArray.getString(R.styleable.LabelValueItem_value_item_value);
			color = typedArray.getString(R.styleable.LabelValueItem_value_item_color);
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws. It must not be
			// used afterwards.
			typedArray.recycle();
		}
		setup(context, label, color, 0);
	}

	/**
	 * color is a colour int used to tint the icon.
	 */
	public LabelValueIconItem(Context context, String label, String value, int color) {
		this(context);
		setup(context, label, value, color);
	}

	/** Inflates the labelvalue_icon_item layout into this view and fills it. */
	protected void setup(Context context, String label, String value, int color) {

		// View creation
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflator.inflate(R.layout.labelvalue_icon_item, this, true);

		((TextView)findViewById(R.id.label)).setText(label);
		((TextView)findViewById(R.id.value)).setText(value);

		ImageView imageView = findViewById(R.id.icon);
		// Wrapping lets DrawableCompat apply the tint on older API levels too.
		Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.timeliness_realtime).mutate());

		DrawableCompat.setTint(drawable, color);
		// SRC_IN keeps the icon's shape (its alpha) and paints it entirely in the tint colour.
		DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);

		imageView.setImageDrawable(drawable);
	}
}
