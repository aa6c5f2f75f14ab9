/*
 * Shows one key of a keyboard. It reads its numeric value, secondary and search strings and key
 * type from XML styled attributes. For numeric keys it renders the label, optionally followed by
 * the secondary value in a separate text style. The owning keyboard toggles that through
 * setUseSecondaryValue, which redraws the text. Primary and secondary keys keep their XML text.
 */
package dk.daldelia.android.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.daldelia.android.R;

public class NumberKeyView extends TextView {

	private KeyType type;
	private int numericValue;
	private String secondaryValue;
	private String searchValue;
	private String originalText;
	private boolean useSecondaryValue;

	public NumberKeyView(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumbericKey, 0, 0);
		try {
			numericValue = a.getInt(R.styleable.NumbericKey_numericValue, -1);
			secondaryValue = a.getString(R.styleable.NumbericKey_secondaryValue);
			searchValue = a.getString(R.styleable.NumbericKey_searchValue);
			// The attribute is an index into KeyType, defaulting to 0, which is numeric; an index
			// past the last constant throws.
			type = KeyType.values()[a.getInt(R.styleable.NumbericKey_type, 0)];
		} finally {
			a.recycle();
		}
		// Kept before setTextOnView overwrites the text, so every redraw starts from the XML
		// label.
		originalText = getText().toString();
		setTextOnView();
	}
	
	private void setTextOnView() {
		if (type == KeyType.numeric) {
			String firstPart = originalText;
			// With no XML label the digit is shown, so a key with value 7 reads "7", or "-1" if
			// the attribute is absent.
			if (TextUtils.isEmpty(firstPart))
				firstPart = Integer.toString(numericValue);
			if (useSecondaryValue) {
				secondaryValue = secondaryValue == null ? "" : secondaryValue;
				// Pads the secondary value with spaces to maxLength, so "ab" becomes "ab  ". A
				// value longer than four characters makes the substring end negative and throws.
				String secondPart = secondaryValue + "      ".substring(0, maxLength - secondaryValue.length());
				SpannableString span = new SpannableString(firstPart + secondPart);
				// The style covers everything from the second character onward, so the label is
				// expected to be a single character. With "2" and "abc " only the "2" keeps the
				// normal look.
				span.setSpan(new TextAppearanceSpan(getContext(), R.style.keyboardSecondaryText), 1, span.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(span);
			} else {
				setText(firstPart);
			}
		}
	}

	/**
	 * Field initialisers run before the constructor body, so this is already 4 when the
	 * constructor calls setTextOnView.
	 */
	private int maxLength = 4;

	public int getNumericValue() {
		return numericValue;
	}

	public KeyType getType() {
		return type;
	}

	public String getSecondaryValue() {
		return secondaryValue;
	}

	void setUseSecondaryValue(boolean useSecondaryValue) {
		this.useSecondaryValue = useSecondaryValue;
		setTextOnView();
	}

	public String getSearchValue() {
		return searchValue;
	}

	public enum KeyType {
		numeric,
		primary,
		secondary
	}

}
