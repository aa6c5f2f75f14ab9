/*
 * Keeps the typed characters in its own buffer rather than in the editable text. The keyboard is
 * disabled and touches are swallowed, so input arrives only through appendValue, delete and
 * resetInput. Each change rebuilds the shown text and then notifies the one listener. The shown
 * text is the typed characters, or bullet dots when hideDigits is set, followed by the unused tail
 * of the hint, which is styled as hint text. An optional validation length caps the buffer and
 * defines valid input, and the buffer is saved and restored in a Bundle with the view state.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import dk.daldelia.android.R;

public class NumericInputEditText extends EditText {

	private static final String DOT = "\u2022";
	private final static String DATA_STATE_SUPER = NumericInputEditText.class
			.getName() + ".DATA_STATE_SUPER";
	private final static String DATA_STATE_INPUT = NumericInputEditText.class
			.getName() + ".DATA_STATE_INPUT";

	/**
	 * The real input: the visible text also holds hint characters or dots, so callers must read
	 * getInput, not getText.
	 */
	private final StringBuilder mInput = new StringBuilder();

	private OnInputChangedListener mOnInputChangedListener = null;

	private boolean hideDigits;

	/**
	 * -1 means no limit; otherwise appendValue stops at this many characters and isInputValid
	 * requires exactly this many.
	 */
	private int validationLength = -1;

	public NumericInputEditText(Context context) {
		super(context);
		init();
	}

	public NumericInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only this constructor reads the attributes; the other two leave validationLength at -1
		// and hideDigits false.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.NumericInputEditText, 0, 0);
		validationLength = a.getInt(
				R.styleable.NumericInputEditText_validationLength, -1);

		hideDigits = a.getBoolean(
				R.styleable.NumericInputEditText_hideDigits, false);
		a.recycle();

		init();
	}

	public NumericInputEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHintTextColor(getResources().getColorStateList(
				R.drawable.numeric_input_hint_color));
		setTypeface(Typeface.MONOSPACE);
		// TYPE_NULL keeps the keyboard from editing, and the touch listener below consumes every
		// touch, so text changes only through this class's methods.
		setInputType(InputType.TYPE_NULL);

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void appendValue(char mAppender) {
		// Extra characters are dropped silently with no listener call; for example, with a limit
		// of 4 and "1234" buffered, appending '5' does nothing.
		if (validationLength == -1 || mInput.length() < validationLength) {
			mInput.append(mAppender);
			inputChanged();
		}
	}

	/**
	 * Appends one character at a time, so a string longer than the remaining room is cut short,
	 * and each accepted character triggers its own redraw and listener call.
	 */
	public void appendValue(String value) {

		if (TextUtils.isEmpty(value)) {
			return;
		}

		char[] toChar = value.toCharArray();

		for (char next : toChar) {
			appendValue(next);
		}
	}

	private void inputChanged() {
		modifyText();
		if (mOnInputChangedListener != null) {
			mOnInputChangedListener.inputChanged(getInput());
		}
	}

	private void modifyText() {

		String hintString = "";

		if (getHint() != null) {
			hintString = getHint().toString();
		}

		String strValue = getInput();
		StringBuilder mBuilder = new StringBuilder();

		// Empty input clears the text so the plain hint shows again.
		if (TextUtils.isEmpty(strValue)) {
			setText(null);
			return;
		}

		if (strValue != null) {
			int length = strValue.length();
			// first append the input, then the remaining part of the hint
			mBuilder.append(strValue);
			// Shows the hint from index n onward after n typed characters; for example, hint
			// "DDMMYY" with input "0101" displays "0101YY". If the hint is shorter than the input,
			// nothing is added.
			if (hintString.length() > length - 1) {
				mBuilder.append(hintString.substring(length));
			}
			String string = mBuilder.toString();

			if (hideDigits) {
				String dots = "";
				for (int i = 0; i < length; i++) {
					dots += DOT;
				}

				// Each typed character becomes one dot while the hint tail is kept, so "0101" with
				// that hint shows four dots then "YY".
				string = dots.substring(0, length).concat(
						hintString.length() > length - 1 ? hintString.substring(length) : "");
			}

			// Now set the builder in the textview
			SpannableString span = new SpannableString(string);

			// The span starts at the input length, so only the hint tail gets the hint appearance.
			span.setSpan(getHighlightedSpan(), length, string.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			setText(span);
		}

	}

	/**
	 * Does nothing on an empty buffer, so the listener is not called.
	 */
	public void delete() {

		if (mInput.length() > 0) {
			mInput.deleteCharAt(mInput.length() - 1);
			inputChanged();
		}

	}

	public String getInput() {
		return mInput.toString();
	}

	private TextAppearanceSpan getHighlightedSpan() {
		return new TextAppearanceSpan(getContext(), R.style.ssnTextHint);
	}

	/**
	 * Calls inputChanged even when the buffer was already empty.
	 */
	public void resetInput() {
		mInput.delete(0, mInput.length());
		inputChanged();
	}

	public void setOnInputChangedListener(
			OnInputChangedListener updateListener) {
		this.mOnInputChangedListener = updateListener;
	}

	/**
	 * With no limit this is true for any length, including empty.
	 */
	public boolean isInputValid() {
		return (validationLength == -1 || validationLength == mInput.length());
	}

	// -----------------onSaved and onRestored ----------------- //

	/**
	 * Callback used whenever the state of the view is required to be saved.
	 */
	@Override
	public Parcelable onSaveInstanceState() {

		Bundle mBundle = new Bundle();

		// The superclass state is nested under its own key so the text view's own state is kept.
		mBundle.putParcelable(DATA_STATE_SUPER, super.onSaveInstanceState());
		mBundle.putString(DATA_STATE_INPUT, getInput());

		return mBundle;
	}

	/**
	 * Callback used to restore the saved state of the view.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {

			Bundle mBundle = (Bundle) state;

			super.onRestoreInstanceState(mBundle.getParcelable(DATA_STATE_SUPER));
			// The buffer is replaced rather than appended to. The shown text comes back from the
			// superclass state, is not rebuilt here, and the listener is not notified.
			mInput.setLength(0);
			mInput.append(mBundle.getString(DATA_STATE_INPUT));

		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public static interface OnInputChangedListener {
		void inputChanged(String mInput);
	}
}
