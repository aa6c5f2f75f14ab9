/*
 * A fragment step where the user enters or edits one piece of text. newInstance configures it
 * through arguments: initial text, hint, maximum length, a single-line flag and a request id.
 * onActivityCreated loads those arguments into the inflated layout, wires up the text field, the
 * primary, secondary and delete buttons, and forces the soft keyboard open. The host activity must
 * implement both Callback and OnNavigationListener. It receives onTextSet with the text and
 * request id when the primary button is pressed, and in single-line mode also after every edit.
 */
package dk.daldelia.android.transfer;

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

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class QuickTransferText extends AbstractTaskFragment {

    /**
     * Each key is prefixed with the class name, so it cannot collide with other entries in the
     * same arguments Bundle.
     */
    private static final String DATA_TEXT = QuickTransferText.class.getName() + "DATA_TEXT";
    private static final String DATA_HINT = QuickTransferText.class.getName() + "DATA_HINT";
    private static final String DATA_MAX_LENGTH = QuickTransferText.class.getName() + "DATA_MAX_LENGTH";
    private static final String DATA_SINGLE_LINE = QuickTransferText.class.getName() + "DATA_SINGLE_LINE";
    private static final String DATA_REQUEST_ID = QuickTransferText.class.getName() + "DATA_REQUEST_ID";
    /**
     * Set from the host activity in onAttach and handed to the navigation setup through
     * getNavigationListener.
     */
    OnNavigationListener mNavigationListener;
    private Callback mListener;
    private EditText mEditText;
    /**
     * Copied from the arguments in onActivityCreated; when true, textChanged reports every edit to
     * the host.
     */
    private boolean mIsSingleLine;

    public QuickTransferText() {
        super();
    }

    /**
     * maxLength becomes a LengthFilter on the field, and requestId is passed back unchanged in
     * every onTextSet call.
     */
    public static QuickTransferText newInstance(String text, String hint, int maxLength, boolean singleLine, String requestId) {
        QuickTransferText quickTransferText = new QuickTransferText();

        Bundle args = new Bundle();
        args.putString(DATA_TEXT, text);
        args.putString(DATA_HINT, hint);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putBoolean(DATA_SINGLE_LINE, singleLine);
        args.putString(DATA_REQUEST_ID, requestId);
        quickTransferText.setArguments(args);

        return quickTransferText;
    }

    /**
     * Only acts once the view exists and the fragment is attached: showing the page focuses the
     * field, and hiding it closes the keyboard.
     */
    @Override
    public void setMenuVisibility(boolean visible){
        super.setMenuVisibility(visible);
        if (mEditText != null) {
            if (getActivity() != null) {
                if (visible) {
                    mEditText.requestFocus();
                } else {
                    closeKeyboard();
                }
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the activity implements Callback and
        // OnNavigationListener.
        mListener = (Callback) activity;
        mNavigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_text_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEditText = (EditText) getView().findViewById(R.id.text);
        // The default of 100 only matters for the truncation check below, when there are no
        // arguments.
        int maxLength = 100;
        if (getArguments() != null) {
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));
            mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
            maxLength = getArguments().getInt(DATA_MAX_LENGTH);

            // The filter only limits later input; the text already set above is cut separately
            // below.
            setMaxLength(maxLength);
        }
        getEditText().setSingleLine(mIsSingleLine);

        // Places the cursor after the existing text.
        getEditText().setSelection(getEditText().getText().length());

        // Example: with maxLength 10 and a 14-character initial text, only the first 10 characters
        // are kept.
        if (maxLength < getEditText().getText().length()) {
            getEditText().setText(getEditText().getText().subSequence(0, maxLength));
        }

        getPrimaryButton().setText(R.string.app_next_action);
        getSecondaryButton().setVisibility(View.GONE);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Storing the current text back into the arguments means a rebuilt view starts
                // from the latest edit instead of the original text.
                getArguments().putString(DATA_TEXT, editable.toString());
                getPrimaryButton().setEnabled(isValid());

                QuickTransferText.this.textChanged();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Returning false keeps the default editor action handling; the Next action also
                // hides the keyboard first.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                }
                return false;
            }
        });

        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
                // In multi-line mode, this click is the only place the host is told the text.
                mListener.onTextSet(mEditText.getText().toString(), getArguments().getString(DATA_REQUEST_ID));
            }
        });

        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
            }
        });

        initializeNavigation();

        getDeleteButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The selection anchor can come after its end, so min and max give the range in
                // text order.
                int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                // With no selection, delete acts as backspace. For example, a caret at 5 in
                // "hello!" gives start 4 and end 5, which removes "o" and leaves "hell!". A caret
                // at 0 removes nothing.
                if (start == end && start != 0) {
                    start -= 1;
                }
                String oldText = mEditText.getText().toString();
                String newText = oldText.substring(0, start) + oldText.substring(end);
                mEditText.setText(newText);
                // setText moves the cursor, so it is put back where the removed text began.
                mEditText.setSelection(start);
            }
        });

        getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Long press clears the whole field; the text watcher still fires, so the
                // arguments and the status text update too.
                mEditText.setText("");
                return true;
            }
        });

        // The field is focused and the keyboard forced open as soon as the view is set up.
        mEditText.requestFocus();
        ((InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    public int getTitle() {
        return R.string.transfer_message_title;
    }

    /**
     * Only in single-line mode: the status line mirrors the typed text, falls back to the hint
     * when the field is empty, and the host is notified on every change.
     */
    private void textChanged() {
        if (mIsSingleLine) {
            String text = getEditText().getText().toString();
            if (text.length() == 0) {
                resetStatusText();
            } else {
                getStatusText().setText(text);
            }
            mListener.onTextSet(text, getArguments().getString(DATA_REQUEST_ID));
        }
    }

    /**
     * Missing arguments and a missing hint both leave the status text empty.
     */
    private void resetStatusText() {
        String hint = "";
        if (getArguments() != null) {
            hint = getArguments().getString(DATA_HINT);
        }
        if (hint == null) {
            hint = "";
        }
        getStatusText().setText(hint);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The keyboard opens only when the page becomes visible after the view is built, the field
        // is enabled, and showKeyboard returns true (always true here, but a subclass may override
        // it).
        if (isVisibleToUser && mEditText != null && mEditText.isEnabled() && showKeyboard()) {
            ((InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        } else if (!isVisibleToUser) {
            closeKeyboard();
        }
    }

    /**
     * Does nothing before the view, and so the field, exists.
     */
    private void closeKeyboard() {
        if (mEditText != null) {
            ((InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Replaces any existing filters with a single length filter.
     */
    private void setMaxLength(int maxLength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        getEditText().setFilters(fArray);
    }

    private EditText getEditText() {
        return mEditText;
    }

    /**
     * These views are looked up on each call, so callers need a created view.
     */
    private TextView getStatusText() {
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

    protected void initializeNavigation() {
        NavigationButtonHandling.newWizardStyle(
                getView(),
                this,
                getNavigationListener());
    }

    protected OnNavigationListener getNavigationListener() {
        return mNavigationListener;
    }

    /**
     * Always true here, so every edit leaves the primary button enabled.
     */
    private boolean isValid() {
        return true;
    }

    protected boolean showKeyboard() {
        return true;
    }
    /**
     * Implemented by the host activity to receive the entered text together with the request id
     * given to newInstance.
     */
    public interface Callback {

        void onTextSet(String text, String requestId);

    }

}
