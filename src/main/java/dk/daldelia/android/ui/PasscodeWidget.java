/*
 * Shows a passcode as a row of one-character boxes, one per position, up to the length given by
 * getLength. The AbstractNumericInputWidget base tracks the position through getNextIndex and
 * calls charAdded and charDeleted, and this class updates the boxes to match. Each added character
 * shows as a dot unless clear text is on, and focus then moves to the next box. The boxes take no
 * keyboard input and pass touches on as a child-click on the whole widget.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dk.daldelia.android.R;

public class PasscodeWidget extends AbstractNumericInputWidget {

	private static final String DOT = "\u2022";
	protected boolean mShowClearText = false;

	public PasscodeWidget(Context context) {
		super(context);
	}

	public PasscodeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only this constructor reads showClearText; recycle runs in finally so the TypedArray is
		// released even if reading fails.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.PasscodeWidget, 0, 0);

		try {
			mShowClearText = a.getBoolean(
					R.styleable.PasscodeWidget_showClearText, false);
		} finally {
			a.recycle();
		}
	}

	public void setShowClearText(boolean showClear) {
		mShowClearText = showClear;
	}

	@Override
	View getChildView() {
		LinearLayout childView = new LinearLayout(getContext());
		childView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < getLength(); i++) {
			EditText mEditView = createEditTextField(i);
			// Each box is tagged with its position, so child i stands for character i.
			mEditView.setTag(i);
			childView.addView(mEditView, i);
		}
		return childView;
	}

	private EditText createEditTextField(int index) {
		EditText mEdit = new EditText(getContext());
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.weight = 1;
		layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		mEdit.setLayoutParams(layoutParam);
		mEdit.setInputType(InputType.TYPE_NULL);
		// With TYPE_NULL and a one-character limit, a box shows only what charAdded or charDeleted
		// writes.
		mEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		mEdit.setGravity(Gravity.CENTER_HORIZONTAL);
		mEdit.setOnTouchListener(editTextTouchListener);
		mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
		mEdit.setPadding(0, mEdit.getPaddingTop(), 0,
				mEdit.getPaddingBottom());
		// Without a content description a box gets an empty one; otherwise it gets the description
		// plus a 1-based position, for example "PIN 3" for index 2.
		mEdit.setContentDescription(getContentDescription()==null?"":getContentDescription()+" "+(index+1));
		return mEdit;
	}

	private final View.OnTouchListener editTextTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reports only the release, and returns true for every touch so the boxes never handle
			// taps themselves.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& mOnChildClickListener != null) {
				mOnChildClickListener.onChildClick(PasscodeWidget.this);
			}
			return true;
		}
	};

	@Override
	void charDeleted() {
		int position = getNextIndex();
		// A result of -1 from getNextIndex means there is no box to clear.
		if (position > -1) {
			getCurrentEditText(position).setText("");
			doRequestFocus(position);
		}

	}

	@Override
	void charAdded(char mAppender) {
		EditText current = getCurrentEditText();
		if (mShowClearText) {
			current.setText(String.valueOf(mAppender));
		} else {
			current.setText(DOT);
		}

		// Focus goes to the box after the one just written; for example, with length 4 and next
		// index 1, box 2 gets focus, but at index 3 the position 4 is not less than 4, so focus
		// stays.
		int position = getNextIndex() + 1;
		if (position < getLength()) {
			doRequestFocus(position);
		}
	}

	private EditText getCurrentEditText() {
		return getCurrentEditText(getNextIndex());
	}

	private EditText getCurrentEditText(int position) {
		LinearLayout parent = (LinearLayout) findViewById(R.id.childNumerInputWidget);
		// getChildAt returns null for a position outside the row, which doRequestFocus checks.
		return (EditText) parent.getChildAt(position);
	}

	@Override
	View resetChildView() {
		// Blanks every box, moves focus back to the position from getNextIndex, and returns null.
		for (int i = 0; i < getLength(); i++) {
			getCurrentEditText(i).setText("");
		}
		doRequestFocus();
		return null;
	}

	@Override
	public boolean isInputValid() {
		return isFilled();
	}

	public void doRequestFocus() {
		doRequestFocus(getNextIndex());
	}

	public void doRequestFocus(int position) {
		EditText nxt = getCurrentEditText(position);
		if (nxt != null) {
			nxt.requestFocus();
		}
	}

}
