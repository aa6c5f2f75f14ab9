package dk.daldelia.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import dk.daldelia.android.MobilebankApplication;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Amount field that groups digits with the app locale's grouping separator, allows one decimal
 * separator with at most two decimals, and rolls back any edit whose value in hundredths exceeds
 * Integer.MAX_VALUE.
 */
public class NumericEditText extends EditText {

	private static final String TAG = NumericEditText.class.getSimpleName();

	private final char GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance(
			MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getGroupingSeparator();

	private final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance(
			MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getDecimalSeparator();

	/**
	 * Strips leading zeros but keeps a lone zero, because the lookahead stops before the end of
	 * the string: "007" becomes "7" and "000" becomes "0".
	 */
	private final String LEADING_ZERO_FILTER_REGEX = "^0+(?!$)";

	private CharSequence storedHint;

	private String mDefaultText = null;
	private String mPreviousText = "";

	/**
	 * Matches every char that is neither a digit nor the decimal separator, so grouping separators
	 * are dropped before parsing.
	 */
	private String mNumberFilterRegex = "[^\\d\\" + DECIMAL_SEPARATOR + "]";

	private char mDecimalSeparator = DECIMAL_SEPARATOR;
	private boolean hasCustomDecimalSeparator = false;

	private List<NumericValueWatcher> mNumericListeners = new ArrayList<>();
	private final TextWatcher mTextWatcher = new TextWatcher() {

		private int lastEditlocation;
		private boolean validateLock = false; // Prevents infinite loop.

		@Override
		public void afterTextChanged(Editable s) {

			Log.d(TAG, "After text changed: " + s.toString());

			if (validateLock) {
				return;
			}
			// When the text grew, the last char is taken as the one just typed. A "." becomes the
			// decimal separator in use, so "12." turns into "12," under a comma locale.
			if (s.toString().length() > mPreviousText.length()) {
				// Situation when new character is being typed.
				validateLock = true;
				String character = s.subSequence(s.length() - 1, s.length()).toString();
				if (character.equals(".") && !character.equals(String.valueOf(mDecimalSeparator))) {
					s.replace(s.length() - 1, s.length(), String.valueOf(mDecimalSeparator));
				}
				validateLock = false;
			}
			// If we have more than 1 decimal separator or more than 2 decimals,
			// then restore old text, there is nothing we can do
			String[] tokens = s.toString().split("\\" + mDecimalSeparator, -1);
			// The -1 limit keeps trailing empty tokens, so "1,2," gives three tokens and is
			// rejected. "12,345" is rejected for having three decimals.
			if (tokens.length > 2 || (tokens.length > 1 && tokens[tokens.length - 1].length() > 2)) {
				validateLock = true;
				setText(mPreviousText);
				setSelection(mPreviousText.length());
				validateLock = false;
			} else if (s.length() == 0) {
				// Handle cases when all the value is cleared. This is not the
				// same case as setting it to default
				handleNumericValueCleared();
			} else {
				// The long value is in hundredths, so the largest accepted amount is 21474836.47.
				if (getLongValue() > Integer.MAX_VALUE) {
					validateLock = true;
					setText(mPreviousText);
					setSelection(mPreviousText.length());
					validateLock = false;
				} else {
					// Regrouping changes the text length, so the cursor is put back at the end.
					setTextInternal(format(s.toString()));
					setSelection(getText().length());
					handleNumericValueChanged();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastEditlocation = start;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	public NumericEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.addTextChangedListener(mTextWatcher);

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Just consuming the event so that cursor does not move to
				// another location
			}
		});

		// The hint is hidden while an empty field has focus and restored on any other focus
		// change.
		setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && getText().length() == 0) {
					storedHint = getHint();
					setHint("");
				} else if (storedHint != null) {
					setHint(storedHint);
				}
			}
		});
	}

	// ----------------Status handling methods----------------- //
	private void handleNumericValueCleared() {
		// With an empty baseline, the next typed char counts as growth.
		mPreviousText = "";
		for (NumericValueWatcher i : mNumericListeners) {
			i.onCleared();
		}
	}

	private void handleNumericValueChanged() {
		// mPreviousText is the last accepted text, and rejected edits roll back to it.
		mPreviousText = getText().toString();

		for (NumericValueWatcher i : mNumericListeners) {
			i.onChanged(getNumericValue());
		}
	}

	// ----- Public methods ----- //
	public void addNumericValueChangedListener(NumericValueWatcher watcher) {
		this.mNumericListeners.add(watcher);
	}

	public void removeAllNumericValueChangedListeners() {
		while (!mNumericListeners.isEmpty()) {
			mNumericListeners.remove(0);
		}
	}

	/**
	 * String.format uses the JVM default locale, not the app language locale. The text is set
	 * without notifying listeners.
	 */
	public void setDefaultNumericValue(double value, String format) {
		mDefaultText = String.format(format, value);

		if (hasCustomDecimalSeparator) {
			// If there is a custom decimal separator then we need to indicate
			// that instead of what we have found above
			mDefaultText = mDefaultText.replace(String.valueOf(DECIMAL_SEPARATOR), String.valueOf(mDecimalSeparator));
		}

		setTextInternal(mDefaultText);
		mPreviousText = mDefaultText;
	}

	/**
	 * A custom separator also turns off digit grouping in format() and changes the filter used by
	 * getNumericValue().
	 */
	public void setCustomDecimalSeparator(char decimalSeparator) {
		mDecimalSeparator = decimalSeparator;
		hasCustomDecimalSeparator = true;
		mNumberFilterRegex = "[^\\d\\" + mDecimalSeparator + "]";
	}

	/**
	 * With no default text, neither onChanged nor onCleared fires.
	 */
	public void clear() {
		setTextInternal(mDefaultText != null ? mDefaultText : "");
		// Only trigger if an actual event has happened, clear is used in other
		// circumstances where this event is unwanted
		if (mDefaultText != null) {
			handleNumericValueChanged();
		}
	}

	/**
	 * Empty or unparsable text yields 0.
	 */
	public double getNumericValue() {
		String value = getText().toString().replaceAll(mNumberFilterRegex, "");

		if (hasCustomDecimalSeparator) {
			// If we have any custom decimal separator then convert it to the
			// locale's decimal separator, and then parse it
			value = value.replace(String.valueOf(mDecimalSeparator), String.valueOf(DECIMAL_SEPARATOR));
		}

		try {
			Locale loc = MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale;
			NumberFormat format = NumberFormat.getInstance(loc);
			return format.parse(value).doubleValue();

		} catch (ParseException e) {
		}
		return 0;
	}

	public long getLongValue() {
		double doubleValue = getNumericValue() * 100;
		// The value is rounded to whole hundredths, e.g. 12,5 gives 1250.
		return new Double(Math.round(doubleValue)).longValue();
	}

	// Does not format the decimal part
	private String format(final String input) {

		// Only the integer part is reformatted. The decimal part is copied unchanged.
		String[] tokens = input.split("\\" + mDecimalSeparator, -1);

		String numericPart = tokens[0].replaceAll(mNumberFilterRegex, "");

		// Strip leading zeros if any
		numericPart = numericPart.replaceFirst(LEADING_ZERO_FILTER_REGEX, "");

		// Grouping works by reversing the digits, adding a separator after each group of three,
		// and reversing back: "1234567" becomes "1.234.567" when the separator is ".".
		if (!hasCustomDecimalSeparator) {
			// Group digits only when no custom decimal separator is used
			numericPart = new StringBuilder(new StringBuilder(numericPart).reverse().toString().replaceAll("(.{3})",
					"$1" + GROUPING_SEPARATOR)).reverse().toString();

			// A digit count divisible by three leaves one leading separator, e.g. "123456" becomes
			// ".123.456" before this step.
			if (numericPart.startsWith(String.valueOf(GROUPING_SEPARATOR))) {
				numericPart = numericPart.replaceFirst(String.valueOf(GROUPING_SEPARATOR), "");
			}
		}
		if (tokens.length > 1) {
			return numericPart + mDecimalSeparator + tokens[1];
		} else {
			return numericPart;
		}
	}

	// Set text without triggering the watcher
	private void setTextInternal(String text) {
		// Listeners are not notified either, and mPreviousText stays as it was.
		removeTextChangedListener(mTextWatcher);
		setText(text);
		addTextChangedListener(mTextWatcher);
	}

	public static interface NumericValueWatcher {

		public void onChanged(double value);

		public void onCleared();
	}

}
