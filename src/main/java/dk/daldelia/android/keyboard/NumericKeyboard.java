/*
 * Builds a numeric keyboard as a table layout of ten digit keys plus a primary and a secondary
 * key. XML flags choose secondary labels, hiding the primary key and a smaller text size. All keys
 * share one click listener, and the digit keys and secondary key share one long-click listener.
 * Each listener reads the pressed key's type and forwards to the OnNumberPressedListener given to
 * setListener. A listener must be set before any key is pressed, because the shared listeners call
 * it without a null check.
 */
package dk.daldelia.android.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import dk.daldelia.android.R;

public class NumericKeyboard extends TableLayout {

	/**
	 * Index i holds the view id of digit i; getSearchValue and the Key overload of
	 * enableNumericKey both rely on this order.
	 */
	private int[] keysId = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine };
	private NumericPadListener numericPadListener;
	private NumericLongPressListener numericLongPressListener;

	private OnNumberPressedListener listener;
	private boolean useSecondaryValue;
	private boolean hidePrimaryValue;
	private boolean small;
	private NumberKeyView primary;
	private NumberKeyView secondary;

	/**
	 * Builds an empty table: no layout is inflated and no keys are wired, which only the attribute
	 * constructor does.
	 */
	public NumericKeyboard(Context context) {
		super(context, null);
	}

	public NumericKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumbericKeyboard, 0, 0);
		try {
			useSecondaryValue = a.getBoolean(R.styleable.NumbericKeyboard_useSecondaryValue, false);
			hidePrimaryValue = a.getBoolean(R.styleable.NumbericKeyboard_hidePrimaryValue, false);
			small = a.getBoolean(R.styleable.NumbericKeyboard_small, false);
		} finally {
			a.recycle();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.numeric_keyboard, this);

		numericPadListener = new NumericPadListener();
		numericLongPressListener = new NumericLongPressListener();
		for (int row = 0; row < keysId.length; row++) {
			// Runs after inflation, because each key is looked up by id inside the inflated
			// layout.
			initializeNumericKey(keysId[row]);
		}

		primary = (NumberKeyView) findViewById(R.id.primary);
		if (hidePrimaryValue) {
			// INVISIBLE keeps the key's space in the table, so the other keys do not shift.
			primary.setVisibility(View.INVISIBLE);
		}
		secondary = (NumberKeyView) findViewById(R.id.secondary);
		primary.setOnClickListener(numericPadListener);
		secondary.setOnClickListener(numericPadListener);
		secondary.setOnLongClickListener(numericLongPressListener);
	}

	private void initializeNumericKey(int id) {
		NumberKeyView numericKey = (NumberKeyView) findViewById(id);
		float baseTextSize = numericKey.getTextSize();
		if (small) {
			// Converts pixels to density-independent units, rounding to the nearest unit, then
			// scales by 0.75. For example, 48px at density 2 gives 24, and setTextSize receives 18
			// in scaled pixels.
			int size = (int) (baseTextSize / getContext().getResources().getDisplayMetrics().density + (float) 0.5);
			numericKey.setTextSize(size * (float) 0.75);
		}
		numericKey.setOnClickListener(numericPadListener);
		numericKey.setOnLongClickListener(numericLongPressListener);
		// Pushes the keyboard-wide flag to each digit key, which immediately redraws its label.
		numericKey.setUseSecondaryValue(useSecondaryValue);
	}

	public void enableNumericKeys(boolean value) {
		for (int row = 0; row < keysId.length; row++) {
			enableNumericKey(keysId[row], value);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A view's enabled state does not cascade to its children, so every key is switched
		// explicitly.
		enableNumericKeys(enabled);
		primary.setEnabled(enabled);
		secondary.setEnabled(enabled);
	}

	private void enableNumericKey(int keyId, boolean value) {
		View key = findViewById(keyId);
		key.setEnabled(value);
	}

	public String getSearchValue(int no) {
		// Values outside 0 to 9 return an empty string instead of indexing past keysId.
		if (no < 0 || no > 9) {
			return "";
		}
		return ((NumberKeyView) findViewById(keysId[no])).getSearchValue();
	}

	public enum Key {
		zero,
		one,
		two,
		thee,
		four,
		five,
		six,
		seven,
		eigth,
		nine
	}

	public void enableNumericKey(Key key, boolean value) {
		// The enum ordinal is used as the index, so the constants must stay in the same order as
		// keysId.
		View keyView = findViewById(keysId[key.ordinal()]);
		keyView.setEnabled(value);
	}

	public NumberKeyView getPrimaryButton() {
		return primary;
	}

	public NumberKeyView getSecondaryButton() {
		return secondary;
	}

	public void setListener(OnNumberPressedListener listener) {
		this.listener = listener;
	}

	private class NumericPadListener implements OnClickListener {
		public void onClick(View v) {
			NumberKeyView key = (NumberKeyView) v;
			// The key's type from XML, not its view id, decides which callback fires.
			switch (key.getType()) {
				case primary:
					listener.onPrimaryPressed();
					break;
				case secondary:
					listener.onSecondaryPressed();
					break;
				case numeric:
					listener.onNumericPressed(key.getNumericValue(), key.getSecondaryValue(), key.getSearchValue());
					break;
			}
		}
	}

	private class NumericLongPressListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			NumberKeyView key = (NumberKeyView) v;
			switch (key.getType()) {
				case primary:
					// Returning false leaves the long press unhandled, so a normal click can still
					// follow on release.
					return false;
				case secondary:
					listener.onSecondaryLongPressed();
					return true;
				case numeric:
					listener.onNumericLongPressed(key.getNumericValue(),
							key.getSecondaryValue(), key.getSearchValue());
					return true;
			}
			return false;
		}
	}

	/**
	 * The numeric callbacks receive the digit together with the secondary and search strings read
	 * from that key's XML attributes.
	 */
	public interface OnNumberPressedListener {
		void onNumericPressed(int value, String secondaryValue, String search);

		void onPrimaryPressed();

		void onSecondaryPressed();

		void onNumericLongPressed(int value, String secondaryValue, String search);

		void onSecondaryLongPressed();
	}
}
