/*
 * Hosts a single text field with OK, Cancel and Delete buttons, and hands the entered text back to
 * the host activity tagged with a request id. newInstance packs the initial text, hint, length
 * limit, single-line flag and request id into the arguments. onActivityCreated reads them, applies
 * them to the field and wires every button and listener, so the view helpers must not be used
 * before it runs. Each edit is written back into the arguments, and in single-line mode the status
 * line shows the current text. The soft keyboard is shown or hidden as the fragment gains or loses
 * visibility.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.R;

public class TextFormInputFragment extends AbstractFormInputFragment
{
    /**
     * Argument keys are prefixed with the class name so they do not clash with keys the base class
     * may put in the same Bundle.
     */
    private static final String DATA_TEXT = TextFormInputFragment.class.getName() + "DATA_TEXT";
    private static final String DATA_HINT = TextFormInputFragment.class.getName() + "DATA_HINT";
    private static final String DATA_MAX_LENGTH = TextFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
    private static final String DATA_SINGLE_LINE = TextFormInputFragment.class.getName() + "DATA_SINGLE_LINE";
    private static final String DATA_REQUEST_ID = TextFormInputFragment.class.getName() + "DATA_REQUEST_ID";
    private EditText mEditText;
    private Callback mListener;
    /**
     * Read from the arguments in onActivityCreated and used later by textChanged to decide whether
     * the status line mirrors the text.
     */
    private boolean mIsSingleLine;

    public static TextFormInputFragment newInstance(String initialValue, String hint,
            int maxLength,
            boolean singleLine,
            String requestId) {
        final TextFormInputFragment fragment = new TextFormInputFragment();
        final Bundle args = new Bundle();
        args.putString(DATA_TEXT, initialValue);
        args.putString(DATA_HINT, hint);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putBoolean(DATA_SINGLE_LINE, singleLine);
        args.putString(DATA_REQUEST_ID, requestId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // This can be called before the view exists or while the fragment is detached, and there
        // is then no field to focus.
        if (mEditText == null || null == getActivity()) {
            return;
        }

        if (menuVisible) {
            mEditText.requestFocus();
        } else {
            closeKeyboard();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException when
        // the fragment is attached.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_text_fragment, container, false);
    }

    public interface Callback extends AbstractFormInputFragment.Callback {
        void onTextSet(String newValue, String requestId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEditText = getView().findViewById(R.id.text);

        // The limit of 100 applies only when there are no arguments; otherwise the stored limit
        // replaces it.
        int maxLength = 100;
        if (getArguments() != null) {
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));

            mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
            maxLength = getArguments().getInt(DATA_MAX_LENGTH);
            setMaxLength(maxLength);
        }
        // Runs even without arguments, in which case mIsSingleLine keeps its default of false.
        getEditText().setSingleLine(mIsSingleLine);

        getEditText().setSelection(getEditText().getText().length());
        // Cuts an initial value longer than the limit down to its first maxLength characters, e.g.
        // a limit of 5 turns "abcdefg" into "abcde".
        if (maxLength < getEditText().getText().length()) {
            getEditText().setText(getEditText().getText().subSequence(0, maxLength));
        }
        getPrimaryButton().setText(R.string.app_ok_action);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setEnabled(true);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The latest text is stored back into the arguments, so a later onActivityCreated
                // restores the current edit instead of the first value.
                getArguments().putString(DATA_TEXT, s.toString());
                // isValid returns true, so every edit enables the primary button.
                getPrimaryButton().setEnabled(isValid());
                textChanged();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                }
                // Returning false lets the field's default handling of the editor action go on
                // after the keyboard is closed.
                return false;
            }
        });

        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                mListener.onTextSet(mEditText.getText().toString(),
                        getArguments().getString(DATA_REQUEST_ID));
            }
        });

        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                mListener.onCancelled();
            }
        });

        getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and end are ordered with min and max because a selection made backwards
                // has its start after its end.
                int selectionStart = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                int selectionEnd = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                // With no selection this deletes the character before the cursor. For "abcd" with
                // the cursor at 2, start becomes 1 and the text becomes "acd". A cursor at 0
                // deletes nothing.
                if (selectionStart == selectionEnd && selectionStart != 0) {
                    selectionStart--;
                }
                String text = mEditText.getText().toString();
                text = text.substring(0, selectionStart) + text.substring(selectionEnd);
                mEditText.setText(text);
                // The cursor is put back where the deletion happened, because setText would
                // otherwise move it.
                mEditText.setSelection(selectionStart);
            }
        });

        getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEditText.setText("");
                return true;
            }
        });

        mEditText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Lets a subclass return false to stop setUserVisibleHint from opening the keyboard.
     */
    protected boolean showKeyboard() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.form_text_title;
    }

    private boolean isValid() {
        return true;
    }


    private void textChanged() {
        // Only single-line fields mirror their text into the status line, and an empty field shows
        // the hint again.
        if (mIsSingleLine) {
            String currentText = getEditText().getText().toString();
            if (currentText.length() == 0) {
                resetStatusText();
            } else {
                getStatusText().setText(currentText);
            }
        }
    }

    private void resetStatusText() {
        String text = "";
        if (getArguments() != null) {
            text = getArguments().getString(DATA_HINT);
        }
        // A missing hint shows as an empty status line rather than null.
        if (text == null) {
            text = "";
        }

        getStatusText().setText(text);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The keyboard is forced open only once the field exists and is enabled. When the fragment
        // becomes hidden the keyboard is closed.
        if (isVisibleToUser && mEditText != null && mEditText.isEnabled() && showKeyboard()) {
            InputMethodManager mgr = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        } else if (!isVisibleToUser) {
            closeKeyboard();
        }
    }

    private void closeKeyboard() {
        // This can run before onActivityCreated has set the field, and without a field there is no
        // window token to hide.
        if (mEditText != null) {
            InputMethodManager mgr = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private void setMaxLength(int max) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(max);
        // Replaces all existing input filters with this single length filter.
        getEditText().setFilters(FilterArray);
    }


    private TextView getStatusText() {
        // Each view helper looks its view up again on every call and needs getView to be non-null.
        return (TextView) getView().findViewById(R.id.statusText);
    }

    private TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    private TextView getSecondaryButton() {
        return (TextView) getView().findViewById(R.id.secondary);
    }

    private View getDeleteButton() {
        return getView().findViewById(R.id.delete);
    }

    private EditText getEditText() {
        return mEditText;
    }
}
