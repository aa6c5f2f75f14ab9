/*
 * Keeps a raw inner text in a StringBuilder, apart from the shown text, and callers change it
 * through append, delete and set methods. These edits notify an optional listener, but the visible
 * text changes only when updateTextView copies the inner text through getFormattedText. The inner
 * text is saved and restored next to the TextView's own state in a Bundle. handleAction serves the
 * paste, replace and copy menu items. Pasted clipboard text is cut down to its digits and replaces
 * the inner text, and copy puts the displayed text on the clipboard.
 */
package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import dk.daldelia.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view holding an inner text that is saved and restored with the view state
 * and supports copying to and pasting from the clipboard.
 */
public class TextViewWithCopyPaste extends AppCompatTextView {


    /**
     * Holds the value itself; the visible text changes only when updateTextView runs.
     */
    private final StringBuilder mInnerText = new StringBuilder();
    private final static String DATA_SUPER_STATE = TextViewWithCopyPaste.class.getName() + ".superState";
    private final static String DATA_INNER_TEXT = TextViewWithCopyPaste.class.getName() + ".innerText";
    private OnInnerTextChangedListener onInnerTextChangedListener = null;
    /**
     * The first alternative can match empty, so only runs of digits ever give nonempty matches.
     */
    private final Pattern pattern = Pattern.compile("\\d*|\\s*");

    public TextViewWithCopyPaste(Context context) {
        super(context);
    }

    public TextViewWithCopyPaste(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCopyPaste(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The super state and the inner text are stored under keys prefixed with this class name.
        final Bundle b = new Bundle();
        b.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
        b.putString(DATA_INNER_TEXT, getInnerText());
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Only a Bundle is unpacked; any other state goes straight to the superclass.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable(DATA_SUPER_STATE));

            // Clearing before addText means the listener sees the restored value; the displayed
            // text is not refreshed here.
            deleteInnerText();
            addText(b.getString(DATA_INNER_TEXT));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void addText(final String numericString) {
        // Does not refresh the displayed text; StringBuilder appends a null argument as the four
        // characters null.
        mInnerText.append(numericString);
        innerChanged();
    }

    public void deleteChar() {
        if (mInnerText.length() > 0) {
            mInnerText.deleteCharAt(mInnerText.length() - 1);
            innerChanged();
        }
    }

    public void deleteAll() {
        // The listener is notified only if there was text to remove.
        if (deleteInnerText()) {
            innerChanged();
        }
    }

    private void innerChanged() {
        if (onInnerTextChangedListener != null) {
            onInnerTextChangedListener.textChanged(mInnerText.toString());
        }
    }

    public void updateTextView() {
        setText(getFormattedText(mInnerText.toString()));
    }

    private boolean deleteInnerText() {
        if (mInnerText.length() > 0) {
            mInnerText.delete(0, mInnerText.length());
            return true;
        }
        return false;
    }

    /**
     * Replaces the inner text without notifying the listener, unlike setInnerText.
     */
    public void updateInnerText(String text) {
        if (mInnerText.length() > 0) {
            mInnerText.delete(0, mInnerText.length());
        }
        mInnerText.append(text);
    }

    public void setInnerText(String text) {
        // Always notifies the listener once, even when both the old and the new text are empty.
        deleteInnerText();
        addText(text);
    }

    public String getInnerText() {
        return mInnerText.toString();
    }

    public void setOnInnerTextChangedListener(OnInnerTextChangedListener onInnerTextChangedListener) {
        this.onInnerTextChangedListener = onInnerTextChangedListener;
    }

    public boolean handleAction(int itemId) {
        if (itemId == R.id.action_paste) {
            final String pasteText = getTextFromClipboard();
            Log.d("TEST", "TextViewWithCopyPaste action_paste");
            if (!TextUtils.isEmpty(pasteText)) {
                // Paste applies the text in a Runnable posted to the current thread's looper,
                // after this method returns, while replace below applies it at once; both return
                // true even when the clipboard held no digits.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setInnerText(pasteText);
                        if (onInnerTextChangedListener != null) {
                            onInnerTextChangedListener.textPasted(getInnerText());
                        }
                    }
                });
            }
            return true;
        } else if (itemId == R.id.action_replace) {
            final String pasteText = getTextFromClipboard();
            if (!TextUtils.isEmpty(pasteText)) {
                setInnerText(pasteText);
                if (onInnerTextChangedListener != null) {
                    onInnerTextChangedListener.textPasted(getInnerText());
                }
            }
            return true;
        } else if (itemId == R.id.action_copy) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    final ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    Log.d("TEST", "TextViewWithCopyPaste action_copy");
                    // Copies getText(), the displayed text, which can differ from the inner text
                    // until updateTextView runs.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, getText()));
                }
            });
            return true;
        }
        return false;
    }

    private String getTextFromClipboard() {
        String pasteText = null;

        final ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Returns null if there is no primary clip or it has no items; only the text of the first
        // item is used.
        if (clipboardManager.getPrimaryClip() != null) {
            if (clipboardManager.getPrimaryClip().getItemCount() != 0) {
                pasteText = handleTextFromClipboard(clipboardManager.getPrimaryClip().getItemAt(0).getText());
            }
        }
        return pasteText;
    }

    /**
     * Keeps only the digits of the given text.
     */
    String handleTextFromClipboard(CharSequence text) {
        // Example: "12 34-5" gives the matches 12, empty, 34, empty, 5 and a final empty one, so
        // the result is 12345; a null text gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                sb.append(matcher.group());
            }
        }
        return sb.toString().replaceAll("\\s*", "");
    }

    /**
     * Listener notified when the inner text changes or text is pasted
     */
    public interface OnInnerTextChangedListener {
        void textChanged(String text);

        /**
         * Called with the inner text after text has been pasted
         */
        void textPasted(String text);
    }

    /**
     * Returns the inner text unchanged; updateTextView shows whatever this returns.
     */
    public String getFormattedText(String innerText) {
        return innerText;
    }
}
