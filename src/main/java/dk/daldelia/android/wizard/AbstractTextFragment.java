/*
 * Hosts an EditText with delete, primary and secondary buttons and reports text changes and
 * choices to a Callback, which by default is the host activity. The arguments bundle carries the
 * initial text, the hint shown in the status text and the Mode. Each edit writes the current text
 * back into the arguments, so a recreated view starts from the last typed text. onAttach must
 * resolve the listener before onActivityCreated wires the widgets, because setting the restored
 * text already fires the change watcher. Subclasses supply validity, a change hook and a view hook
 * that runs last.
 */
package dk.daldelia.android.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import dk.daldelia.android.R;

/**
 * Abstract class for text fragments.
 */
public abstract class AbstractTextFragment extends AbstractTaskFragment {

    /**
     * Data text.
     */
    protected static final String DATA_TEXT = AbstractTextFragment.class
            .getName() + ".Text";

    /**
     * Key for the hint, shown in the status text on creation and again by resetStatusText.
     */
    private static final String DATA_HINT = AbstractTextFragment.class
            .getName() + ".Hint";

    /**
     * Key for the Mode, which decides whether the EditText is enabled and whether the keyboard is
     * shown.
     */
    private static final String DATA_MODE = AbstractTextFragment.class
            .getName() + ".Mode";

    /**
     * Creates new arguments.
     *
     * @param txt  the text
     * @param hint the hint
     *
     * @return the Bundles
     */
    public static Bundle newArguments(final String txt, final String hint) {
        // Edit is the default mode, so the field starts enabled and focused.
        return newArguments(txt, hint, Mode.Edit);
    }

    /**
     * Creates new arguments.
     *
     * @param txt  the text
     * @param hint the hint
     * @param mode the mode
     *
     * @return the Bundles
     */
    public static Bundle newArguments(final String txt, final String hint,
                                      final Mode mode) {
        final Bundle b = new Bundle();
        // An empty or null text or hint leaves its key out of the bundle, so a later getString
        // returns null.
        if (!TextUtils.isEmpty(txt)) {
            b.putString(DATA_TEXT, txt);
        }

        if (!TextUtils.isEmpty(hint)) {
            b.putString(DATA_HINT, hint);
        }

        b.putSerializable(DATA_MODE, mode);
        return b;
    }

    /**
     * Stays null until onActivityCreated; setMenuVisibility, setUserVisibleHint and closeKeyboard
     * can run before that, which is why each of them checks it.
     */
    private EditText mEditText;
    /**
     * Set in onAttach and replaceable through setListener; every text and button event reports to
     * it.
     */
    private Callback listener;
    private Mode mode;

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Focuses the field when the menu becomes visible and hides the keyboard when it is
        // hidden, but only once the view exists and the fragment is attached.
        if (mEditText != null && getActivity() != null) {
            if (menuVisible) {
                mEditText.requestFocus();
            } else {
                closeKeyboard();
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = getCallbackListener(activity);
    }

    /**
     * Get the callback listener. Default implementation is to cast the activity.
     *
     * @param activity the activity
     *
     * @return callback
     */
    protected Callback getCallbackListener(final Activity activity) {
        // The cast throws ClassCastException if the activity does not implement Callback;
        // subclasses override this to supply another receiver.
        return (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.text_layout, container, false);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hook at the end receives the saved state only when isCorrectSavedInstanceState
        // accepts it; otherwise it receives null.
        final Bundle savedInstanceState2 = isCorrectSavedInstanceState(savedInstanceState) ? savedInstanceState
                : null;

        mEditText = (EditText) getView().findViewById(R.id.text);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Storing the text in the arguments lets the setText call below restore it when
                // the view is created again.
                getArguments().putString(DATA_TEXT, s.toString());
                listener.onTextChanged(AbstractTextFragment.this, s.toString(),
                        isValid());
                // The primary button is enabled only while the subclass reports the text as valid.
                getPrimaryButton().setEnabled(isValid());
                changed();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // Only the IME "next" action counts as a primary choice; returning false leaves
                // the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard();
                    listener.onTextSelected(AbstractTextFragment.this,
                            mEditText.getText().toString(), true
                    );
                }

                return false;
            }
        });

        getView().findViewById(R.id.delete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a selection, at cursor 3 in "hello" sel and sel2 are both 3, pos
                        // is 2 and the result is "he"+"lo" = "helo" with the cursor at 2. With
                        // selection 1..4 pos is 1 and the result is "ho". At cursor 0 pos stays 0
                        // and the text is unchanged.
                        final int sel = Math.min(mEditText.getSelectionStart(),
                                mEditText.getSelectionEnd());
                        final int sel2 = Math.max(mEditText.getSelectionStart(),
                                mEditText.getSelectionEnd());
                        // Without a selection, delete the character before the cursor
                        int pos = (sel == sel2) && (sel != 0) ? sel - 1 : sel;

                        final String txt = mEditText.getText().toString();
                        final String newTxt = txt.substring(0, pos)
                                + txt.substring(sel2);
                        mEditText.setText(newTxt);
                        mEditText.setSelection(pos);
                    }
                }
        );
        getView().findViewById(R.id.delete).setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        // A long press clears the whole text, which also runs afterTextChanged
                        // with an empty string.
                        mEditText.setText("");
                        return true;
                    }
                }
        );
        getView().findViewById(R.id.primary).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The primary button reports the text with primary = true, the same as the
                        // IME next action.
                        closeKeyboard();
                        listener.onTextSelected(AbstractTextFragment.this,
                                mEditText.getText().toString(), true
                        );
                    }
                }
        );

        getView().findViewById(R.id.secondary).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        closeKeyboard();
                        // The secondary button reports primary = false, so the receiver can tell
                        // the two choices apart.
                        listener.onTextSelected(AbstractTextFragment.this,
                                mEditText.getText().toString(), false
                        );
                    }
                }
        );

        if (null != getArguments()) {
            // Setting the restored text fires afterTextChanged, so the listener and the primary
            // button state are updated during setup.
            getEditText().setText(getArguments().getString(DATA_TEXT));
            getStatusText().setText(getArguments().getString(DATA_HINT));
        }

        // Without arguments the mode is null, which leaves the field disabled and the keyboard
        // never shown.
        mode = getArguments() != null ? (Mode) getArguments().getSerializable(DATA_MODE) : null;
        getEditText().setEnabled(mode == Mode.Edit ? true : false);
        if (mode == Mode.Edit) {
            mEditText.requestFocus();
        }
        // The subclass hook runs last, after every widget is wired and the text is restored, so it
        // can override any of those settings.
        onCreateView(savedInstanceState2);

    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The soft keyboard is forced up only for an enabled field whose showKeyboard returns
        // true.
        if (isVisibleToUser && mEditText != null && mEditText.isEnabled()) {
            if (showKeyboard()) {
                final InputMethodManager imm = (InputMethodManager) mEditText
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }
        } else if (!isVisibleToUser && mEditText != null) {
            // Becoming invisible always hides the keyboard, whether or not the field is enabled.
            final InputMethodManager imm = (InputMethodManager) mEditText
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

    }

    /**
     * Close the keyboard.
     */
    protected void closeKeyboard() {
        if (mEditText != null) {
            final InputMethodManager imm = (InputMethodManager) mEditText
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Get the mode.
     *
     * @return the mode
     */
    protected Mode getMode() {
        return mode;
    }

    /**
     * Reset to default status text.
     */
    protected void resetStatusText() {
        // Falls back to an empty string when there are no arguments or no hint, so the status text
        // is cleared rather than left unchanged.
        final String hint = getArguments() != null ? (getArguments()
                .getString(DATA_HINT) != null ? getArguments().getString(
                DATA_HINT) : "") : "";
        getStatusText().setText(hint);
    }

    /**
     * Get the edit text.
     *
     * @return the edit text
     */
    protected EditText getEditText() {
        return mEditText;
    }

    /**
     * Get the status text.
     *
     * @return the status text
     */
    protected TextView getStatusText() {
        // Each getter looks up its view again on every call, so they can only be used while the
        // fragment's view exists.
        return (TextView) getView().findViewById(R.id.statusText);
    }

    /**
     * Get the primary button.
     *
     * @return the primary button
     */
    protected TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    /**
     * Get the secondary button.
     *
     * @return the secondary button
     */
    protected TextView getSecondaryButton() {
        return (TextView) getView().findViewById(R.id.secondary);
    }

    /**
     * Should the keyboard be shown on this view.
     *
     * @return flag
     */
    protected boolean showKeyboard() {
        // Default keyboard policy; subclasses may override it to keep the keyboard hidden in Edit
        // mode.
        return mode == Mode.Edit;
    }

    /**
     * On create view hook method.
     *
     * @param savedInstanceState the saved state
     */
    protected abstract void onCreateView(Bundle savedInstanceState);


    /**
     * Called when the text was changed.
     */
    protected abstract void changed();


    /**
     * Is valid text.
     *
     * @return boolean flag
     */
    protected abstract boolean isValid();

    /**
     * Set the listener.
     *
     * @param listener the listener
     */
    protected void setListener(final Callback listener) {
        // Replaces the receiver taken in onAttach; a later onAttach sets it back to the activity.
        this.listener = listener;
    }

    public interface Callback {
        /**
         * valid is the result of isValid for the text at the moment of the change.
         */
        void onTextChanged(AbstractTextFragment frag, final String text,
                           final boolean valid);

        /**
         * primary is true for the primary button and the IME next action, false for the secondary
         * button.
         */
        void onTextSelected(AbstractTextFragment frag, final String text,
                            final boolean primary);
    }
}
