package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import dk.daldelia.android.R;

/**
 * Base for fixed-length digit entry. The digits live in mInput and mNextIndex is the cursor;
 * subclasses only render changes through charAdded, charDeleted and resetChildView.
 */
public abstract class AbstractNumericInputWidget extends FrameLayout {

	public static interface OnChildClickListener {
		void onChildClick(PasscodeWidget passcodeWidget);
	}

	private StringBuilder mInput = null;

	protected OnChildClickListener mOnChildClickListener = null;

	private OnInputChangedListener mOnInputChangedListener = null;

	private float mTextSize = 0;

	private int mLength = 0;

	private int mNextIndex = 0;

	/**
	 * Reads no attributes, so mLength and mTextSize stay 0 and the child view gets no id.
	 */
	public AbstractNumericInputWidget(Context context) {
		super(context);
		// Initialize the StringBuilder used to store the internal content
		mInput = new StringBuilder();
		// Inflate the views layout upon this FrameLayout
		View childView = getChildView();
		if (childView != null) {
			addView(childView);
		}
	}

	public AbstractNumericInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NummericInputWidget, 0, 0);
		try {
			// Text size falls back to the passcodeWidgetEditTextSize dimension; length falls back
			// to 0.
			mTextSize = typedArray.getDimension(R.styleable.NummericInputWidget_textSize, getContext().getResources().getDimension(R.dimen.passcodeWidgetEditTextSize));
			mLength = typedArray.getInt(R.styleable.NummericInputWidget_lenght, 0);
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute throws.
			typedArray.recycle();
		}
		// Initialize the StringBuilder used to store the internal content
		mInput = new StringBuilder();

		// Get or create the contained view
		View childView = getChildView();
		if (childView != null) {
			// The fixed id lets the child be found with findViewById.
			childView.setId(R.id.childNumerInputWidget);
			addView(childView);
		}
	}

	protected int getLength() {
		return mLength;
	}

	protected float getTextSize() {
		return mTextSize;
	}

	protected int getNextIndex() {
		return mNextIndex;
	}

	/** Implemented in the derived class to create the view. */
	abstract View getChildView();

	/**
	 * Implemented in the derived class to reset the View containing the
	 * inputted digits.
	 * 
	 * @return The View containing inputted digits.
	 */
	abstract View resetChildView();

	/**
	 * Method called in the derived class when adding a character.
	 * 
	 * @param value
	 *            The character added.
	 */
	abstract void charAdded(char value);

	/**
	 * Method called in the derived class when deleting a character.
	 * 
	 */
	abstract void charDeleted();

	public void setOnChildClickListener(OnChildClickListener listener) {
		mOnChildClickListener = listener;
	}

	public void setOnInputChangedListener(OnInputChangedListener listener) {
		mOnInputChangedListener = listener;
	}

	/**
	 * Reset all already filled forms to it's initial state.
	 */
	public void resetInput() {
		mInput = new StringBuilder();
		mNextIndex = 0;

		resetChildView();
		notifyInputChanged();
	}

	private void notifyInputChanged() {
		if (mOnInputChangedListener != null) {
			mOnInputChangedListener.inputChanged(getInput());
		}
	}

	public void setValue(String value) {
		// Null or empty input leaves the current content untouched; it does not clear.
		if (!TextUtils.isEmpty(value)) {
			resetInput();
			appendValue(value);
		}
	}

	public void appendValue(String value) {
		// A value longer than getMaxLength() is dropped whole, not truncated. Otherwise it is
		// added after the existing input.
		if (!TextUtils.isEmpty(value) && value.length() <= getMaxLength()) {
			for (char character : value.toCharArray()) {
				appendValue(character);
			}
		}
	}

	int getMaxLength() {
		return mLength;
	}

	/**
	 * Once full, a new digit overwrites the last slot. Example with length 4: after "1234"
	 * mNextIndex is 3, so typing 5 gives "1235".
	 */
	private void appendValue(char value) {
		if (isFilled()) {
			mInput.setCharAt(mNextIndex, value);
		} else {
			mInput.append(value);
		}
		charAdded(value);
		// The cursor stops at mLength - 1 and never points past the last slot.
		if (mNextIndex + 1 < mLength) {
			mNextIndex++;
		}
		notifyInputChanged();
	}

	public String getInput() {
		return mInput.toString();
	}

	protected int getInputSize() {
		return mInput.length();
	}

	/**
	 * When full, the cursor already sits on the last digit, so that digit is removed and the
	 * cursor stays. Otherwise the digit before the cursor goes and the cursor steps back. Example:
	 * "12" with cursor 2 becomes "1" with cursor 1.
	 */
	public void delete() {
		boolean filled = isFilled();
		int deletedIndex = mNextIndex;
		if (!filled) {
			deletedIndex--;
		}
		int newNextIndex = mNextIndex;
		if (mNextIndex > 0 && !filled) {
			newNextIndex--;
		}
		deleteChar(deletedIndex);
		mNextIndex = newNextIndex;
		charDeleted();
		notifyInputChanged();
	}

	private void deleteChar(int indexToDelete) {
		// -1 means delete was pressed on empty input. Nothing is removed, but listeners are still
		// notified.
		if (indexToDelete != -1) {
			mInput.deleteCharAt(indexToDelete);
		}
	}

	public boolean isEmpty() {
		return getInputSize() == 0;
	}

	protected boolean isFilled() {
		return mLength == getInputSize();
	}

	/**
	 * Returns the character at a certain index.
	 * 
	 * @param index
	 *            The index.
	 * @return The character at the index.
	 */
	protected char getCharAt(int index) {
		return mInput.charAt(index);
	}

	public abstract boolean isInputValid();

	public interface OnInputChangedListener {
		/**
		 * Fired when the input changes.
		 * 
		 * @param passcode
		 *            The current input.
		 */
		void inputChanged(String passcode);
	}
}
