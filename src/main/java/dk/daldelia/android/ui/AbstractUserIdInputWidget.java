package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;

/**
 * Renders the typed digits inside the hint text. The untyped rest of the hint keeps the
 * ssnTextHint style.
 */
public abstract class AbstractUserIdInputWidget extends AbstractNumericInputWidget {

	private final int mDelimiterIndex;

	private TextView mTextView = null;

	public AbstractUserIdInputWidget(Context context) {
		super(context);
		// -1 means no delimiter is inserted.
		mDelimiterIndex = -1;
	}

	public AbstractUserIdInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SSNWidget, 0, 0);
		try {
			// Defaults to -1, which disables the delimiter. The index counts from 1: the delimiter
			// is hint character mDelimiterIndex - 1.
			mDelimiterIndex = typedArray.getInt(R.styleable.SSNWidget_delimiterIndex, -1);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Looked up lazily within this view's hierarchy, so the layout must contain ssnWidgetTextView.
	 */
	private TextView getTextView() {
		if (mTextView == null) {
			mTextView = (TextView) findViewById(R.id.ssnWidgetTextView);
		}
		return mTextView;
	}

	@Override
	View resetChildView() {
		modifyText();
		return null;
	}

	private TextAppearanceSpan getHighlightedSpan() {
		// Get the default hint style.
		return new TextAppearanceSpan(getContext(), R.style.ssnTextHint);
	}

	private void modifyText() {
		// The hint must be set and be at least as long as the rendered text, or getHint() or
		// substring throws.
		String hint = getTextView().getHint().toString();

		String input = getInput();

		StringBuilder builder = new StringBuilder();

		if (input != null) {
			int inputLength = input.length();
			if (mDelimiterIndex >= 0 && inputLength >= mDelimiterIndex) {
				// Grab the part of the input until the delimiter index
				builder.append(input.substring(0, mDelimiterIndex - 1));
				// Add the delimiter to the build string.
				builder.append(hint.charAt(mDelimiterIndex - 1));
				// Add the rest of the string
				builder.append(input.substring(mDelimiterIndex - 1));
				// Account for the inserted delimiter
				inputLength++;
				// Example: hint "AAAAAA-BBBB", delimiter index 7, input "1234567" gives "123456-7"
				// then "BBB" from hint position 8.
				builder.append(hint.substring(inputLength));
			} else {
				builder.append(input);
				// Append the rest of the hint.
				builder.append(hint.substring(inputLength));
			}
			// The span starts after the typed part, so only the remaining hint characters get the
			// hint style.
			SpannableString spannableString = new SpannableString(builder);
			// Set the highlight text appearance span
			spannableString.setSpan(getHighlightedSpan(), inputLength, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			getTextView().setText(spannableString);
		}
	}

	@Override
	void charAdded(char value) {
		modifyText();
	}

	@Override
	void charDeleted() {
		modifyText();
	}

	@Override
	public boolean isInputValid() {
		// Valid only when exactly mLength digits are entered.
		return isFilled();
	}

	/**
	 * Overridden. Always returns the maximum number of digits as defined in the
	 * {@link dk.daldelia.android.MobilebankConfiguration#getSSNLenght() MobilebankConfiguration}.
	 * 
	 * @return The maximum number of digits.
	 */
	@Override
	int getMaxLength() {
		// Limits only appendValue(String). isFilled and the cursor still use the attribute length.
		return MobilebankConfiguration.getInstance().getSSNLenght();
	}

	@Override
	View getChildView() {
		// Returns null so the base class adds no child view.
		return null;
	}

}
