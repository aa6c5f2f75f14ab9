/*
 * Calls the callback only when an edit really changes the text. It does this by taking a snapshot
 * of the EditText before each change and comparing it afterwards.
 */
package dk.daldelia.android.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class GenericEditTextWatcher implements TextWatcher {

    private Callback mListener;
    private EditText mEditText;
    private String mPreviousValue;

    public GenericEditTextWatcher(Callback listener, EditText editText) {
        this.mEditText = editText;
        this.mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // The snapshot is read from the watched EditText, not from charSequence.
        mPreviousValue = mEditText.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // For example, if "5" is replaced by "5" the strings are equal, so no callback is made.
        if (!editable.toString().equals(mPreviousValue)) {
            mListener.onEditTextChanged();
        }
    }

    public interface Callback {

        void onEditTextChanged();
    }

}
