/*
 * Keeps a raw text value apart from what the TextView shows. Every edit changes the inner
 * StringBuilder, then innerChanged renders it through the subclass's getFormatedText and notifies
 * the listener. Clipboard text passes through the subclass's handleTextFromClipboard filter before
 * it reaches the same edit methods. Saved state wraps the parent's state and the inner text in one
 * Bundle, and restoring replays the text so both the display and the listener are refreshed.
 */
package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.R;

public abstract class AbstractTextViewWithCopyPaste extends TextView {

	private final static String DATA_SUPER_STATE = AbstractTextViewWithCopyPaste.class.getName() + ".superState";
	private final static String DATA_INNER_TEXT = AbstractTextViewWithCopyPaste.class.getName() + ".innerText";

	/**
	 * The unformatted value the shown text is built from; getText() holds only the formatted form.
	 */
	private final StringBuilder mInnerText = new StringBuilder();
	private OnInnerTextChangedListener onInnerTextChangedListener = null;

	public AbstractTextViewWithCopyPaste(Context context) {
		super(context);
	}

	public AbstractTextViewWithCopyPaste(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTextViewWithCopyPaste(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
		bundle.putString(DATA_INNER_TEXT, getInnerText());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle written by onSaveInstanceState is unpacked; any other state goes straight
		// to TextView.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable(DATA_SUPER_STATE));
			// Clearing without notifying and then calling addText renders and reports the restored
			// text once.
			deleteInnerText();
			addText(bundle.getString(DATA_INNER_TEXT));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public String getInnerText() {
		return mInnerText.toString();
	}

	public void addText(String charsToAdd) {
		mInnerText.append(charsToAdd);
		innerChanged();
	}

	public void deleteChar() {
		if (mInnerText.length() > 0) {
			mInnerText.deleteCharAt(mInnerText.length() - 1);
			innerChanged();
		}
	}

	/**
	 * Reports whether anything was removed, so deleteAll can skip a render and callback when the
	 * text was already empty.
	 */
	private boolean deleteInnerText() {
		if (mInnerText.length() > 0) {
			mInnerText.delete(0, mInnerText.length());
			return true;
		}
		return false;
	}

	public void deleteAll() {
		if (deleteInnerText()) {
			innerChanged();
		}
	}

	/**
	 * The clearing step does not notify, so a replacement causes a single render and textChanged
	 * call.
	 */
	public void setInnerText(String number) {
		deleteInnerText();
		addText(number);
	}

	private void innerChanged() {
		setText(getFormatedText(mInnerText.toString()));
		if (onInnerTextChangedListener != null) {
			onInnerTextChangedListener.textChanged(mInnerText.toString());
		}
	}

	public void setOnInnerTextChangedListener(OnInnerTextChangedListener listener) {
		onInnerTextChangedListener = listener;
	}

	/**
	 * Paste appends the filtered clipboard text, replace swaps the whole value for it, and copy
	 * places the formatted shown text on the clipboard. These three return true even when the
	 * clipboard gave nothing; other ids, or SDK levels up to Honeycomb, return false.
	 */
	public boolean handleAction(int action) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (action == R.id.action_paste) {
				String textFromClipboard = getTextFromClipboard();
				if (!TextUtils.isEmpty(textFromClipboard)) {
					addText(textFromClipboard);
					// textChanged has already fired inside addText, so listeners receive
					// textPasted second.
					if (onInnerTextChangedListener != null) {
						onInnerTextChangedListener.textPasted(getInnerText());
					}
				}
				return true;

			} else {
				if (action == R.id.action_replace) {
					String textFromClipboard = getTextFromClipboard();
					if (!TextUtils.isEmpty(textFromClipboard)) {
						setInnerText(textFromClipboard);
						if (onInnerTextChangedListener != null) {
							onInnerTextChangedListener.textPasted(getInnerText());
						}
					}
					return true;
				} else {
					if (action == R.id.action_copy) {
						ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText(null, getText()));
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads only the first clip item and returns the subclass-filtered text, or null when there is
	 * no clip. A null or empty result shows the toast.
	 */
	private String getTextFromClipboard() {
		String result = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0) {
				ClipData clip = clipboard.getPrimaryClip();
				CharSequence paste = clip.getItemAt(0).getText();
				result = handleTextFromClipboard(paste);
			}
			if (TextUtils.isEmpty(result)) {
				DefaultToast.createText(getContext(), getDefaultNoMachingContent(), Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	/**
	 * Subclasses may override this to show another message when a paste yields nothing.
	 */
	protected int getDefaultNoMachingContent() {
		return R.string.app_copypaste_noMatchingContent_label_error;
	}

	abstract String getFormatedText(String innerText);

	abstract String handleTextFromClipboard(CharSequence paste);

	public static interface OnInnerTextChangedListener {
		void textPasted(String innerText);

		void textChanged(String innerText);
	}

}
