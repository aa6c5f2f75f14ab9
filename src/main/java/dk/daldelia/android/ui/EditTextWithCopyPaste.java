/*
 * Keeps the entered value in an inner text buffer that is separate from the text shown on screen,
 * and reports changes to an optional listener. Edits come through the public methods or through
 * the paste, replace and copy menu actions in handleAction, and clipboard text is cut down to its
 * digits before it is used. The shown text changes only when updateTextView pushes the buffer
 * through getFormattedText, which returns the text unchanged here. Saved state carries the buffer,
 * and restoring it rebuilds the buffer and fires textChanged.
 */
package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import dk.daldelia.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextWithCopyPaste extends AppCompatEditText {

  /**
   * Both callbacks get the whole buffer. textPasted follows a paste or replace from the clipboard,
   * and textChanged has already been called for that same edit.
   */
  public interface OnInnerTextChangedListener {

    void textChanged(String text);

    void textPasted(String text);

  }

  private static final String DATA_SUPER_STATE = EditTextWithCopyPaste.class.getName() + ".superState";
  private static final String DATA_INNER_TEXT = EditTextWithCopyPaste.class.getName() + ".innerText";

  private final StringBuilder mInnerText = new StringBuilder();

  private OnInnerTextChangedListener onInnerTextChangedListener = null;

  private final Pattern pattern = Pattern.compile("\\d*|\\s*");

  public EditTextWithCopyPaste(Context context) {
    super(context);
  }

  public EditTextWithCopyPaste(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public EditTextWithCopyPaste(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
    // The inner text is stored under its own key next to the superclass state, because the shown
    // text is only synced from it by updateTextView.
    bundle.putString(DATA_INNER_TEXT, getInnerText());
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {

    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      super.onRestoreInstanceState(bundle.getParcelable(DATA_SUPER_STATE));
      // The buffer is cleared first so the restored text replaces what it held rather than being
      // appended to it. addText then notifies the listener.
      deleteInnerText();
      addText(bundle.getString(DATA_INNER_TEXT));
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  // /////////////////////////////////////////////////////
  // Public methods to update inner text

  public void addText(String text) {
    mInnerText.append(text);
    innerChanged();
  }

  public void deleteChar() {
    if (mInnerText.length() > 0) {
      // Removes the last character. An empty buffer is left as it is, and the listener is not
      // called.
      mInnerText.deleteCharAt(mInnerText.length() - 1);
      innerChanged();
    }

  }

  public void deleteAll() {
    // The listener is told only when there was text to remove.
    if (deleteInnerText()) {
      innerChanged();
    }
  }

  private void innerChanged() {
    if (onInnerTextChangedListener != null) {
      onInnerTextChangedListener.textChanged(mInnerText.toString());
    }
  }

  /**
   * update textview with mInnerText
   */
  public void updateTextView() {
    setText(getFormattedText(mInnerText.toString()));
  }

  // ////////////////////////////////////////////////////////////////////////
  // Private methods

  private boolean deleteInnerText() {
    if (mInnerText.length() > 0) {
      mInnerText.delete(0, mInnerText.length());
      return true;
    }
    return false;
  }

  /**
   * Update the entered text value by just updating mInnerText
   * 
   * @param text it's value
   */

  public void updateInnerText(String text) {
    // Replaces the buffer without telling the listener, unlike setInnerText.
    deleteInnerText();
    mInnerText.append(text);
  }

  public void setInnerText(String text) {
    deleteInnerText();
    // deleteInnerText is silent, so the listener gets a single textChanged call carrying the new
    // text.
    addText(text);
  }

  public String getInnerText() {
    return mInnerText.toString();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // OnInnerTextChanged Listener and event firing
  public void setOnInnerTextChangedListener(
      OnInnerTextChangedListener onInnerTextChangedListener) {
    this.onInnerTextChangedListener = onInnerTextChangedListener;
  }

  // ////////////////////////////////////////////////////////////////////
  // ContextMenu methods to handle copy/paste and replace
  public boolean handleAction(int id) {
    if (id == R.id.action_paste) {
      String text = getTextFromClipboard();
      // Clipboard text that is missing or holds no digits leaves the buffer untouched, yet the
      // action is still reported as handled.
      if (!TextUtils.isEmpty(text)) {
        addText(text);
        if (onInnerTextChangedListener != null) {
          onInnerTextChangedListener.textPasted(getInnerText());
        }
      }
      return true;
    } else if (id == R.id.action_replace) {
      String text = getTextFromClipboard();
      if (!TextUtils.isEmpty(text)) {
        setInnerText(text);
        if (onInnerTextChangedListener != null) {
          onInnerTextChangedListener.textPasted(getInnerText());
        }
      }
      return true;
    } else if (id == R.id.action_copy) {
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
          Context.CLIPBOARD_SERVICE);
      // Copies the shown text, which can be the formatted form, not the inner buffer.
      clipboard.setPrimaryClip(ClipData.newPlainText(null, getText()));
      return true;
    }

    return false;
  }

  private String getTextFromClipboard() {
    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
        Context.CLIPBOARD_SERVICE);
    String text = null;
    // Only the first clip item is read. With no clip or no items, the result is null.
    if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0) {
      text = handleTextFromClipboard(clipboard.getPrimaryClip().getItemAt(0).getText());
    }
    return text;
  }

  /**
   * @param text copied from clipboard
   * @return handled text
   */
  String handleTextFromClipboard(CharSequence text) {
    // Only the ASCII digits are kept, in order. For example, "12 34-5" yields "12345", and a null
    // input yields an empty string.
    StringBuilder newTextBuffer = new StringBuilder();
    if (text != null) {
      Matcher m = pattern.matcher(text);
      while (m.find()) {
        newTextBuffer.append(m.group());
      }
    }
    return newTextBuffer.toString().replaceAll("\\s*", "");
  }

  public String getFormattedText(String text) {
    return text;
  }

}
