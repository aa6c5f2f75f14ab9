package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import dk.daldelia.android.investment.R;

/**
 * Label value item display in a row.
 */
public class LabelValueItem extends LinearLayout {

	private TypedArray typedArray;

	private String label, value;
	private TextView labelTextView, valueTextView;


	/**
	 * Label and value come from the LabelValueItem XML attributes. Either one is null when it is
	 * not set.
	 */
	public LabelValueItem(Context context, AttributeSet atts) {
		super(context, atts);

		// TypedArray is used to extract the label and values from the XML attributes.
		// Notice that we are getting the styleable R.styleable.LabelValueItem.

		typedArray = context.obtainStyledAttributes(atts, R.styleable.LabelValueItem);

		// After extracting the label and values, we need to recycle the typedArray.
		String label = null;
		String value = null;
		try {
			label = typedArray.getString(R.styleable.LabelValueItem_value_item_label);
			value = typedArray.getString(R.styleable.LabelValueItem_value_item_value);
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws.
			typedArray.recycle();
		}
		setup(context, label, value);
	}

	public LabelValueItem(Context context, String label, String value) {
		// Code path with no XML attributes; the texts are passed in directly.
		super(context);
		setup(context, label, value);
	}

	/** Inflates the labelvalue_item layout into this view and fills it. */
	protected void setup(Context context, String label, String value) {

		// View creation
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflator.inflate(R.layout.labelvalue_item, this, true);
		labelTextView = findViewById(R.id.label);
		valueTextView = findViewById(R.id.value);
		// The text views are assigned before these calls, so the texts reach the layout.
		setLabelText(label);
		setValueText(value);
	}

	/** @return the label of item. */
	public String getLabel() {
		return label;
	}

	/** Sets the label. */
	public void setLabel(int label) {
		setLabelText(getContext().getString(label));
	}

	/** Sets the label. */
	public void setLabelText(String label) {
		this.label = label;
		// The text is stored even while the view is absent, so getLabel still returns it.
		if (labelTextView != null) {
			labelTextView.setText(label);
		}
	}

	/** @return the value from within the item. */
	public String getLabelText() {
		return value;
	}

	/** Sets the value text. */
	public void setValueText(String value) {
		this.value = value;
		if (valueTextView != null) {
			valueTextView.setText(value);
		}
	}

	/** Sets the value text. */
	public void setValueText(String value, @ColorInt int color) {
		// Without a value view, neither the colour nor the value is stored.
		if (valueTextView != null) {
			valueTextView.setTextColor(color);
			setValueText(value);
		}
	}
}
