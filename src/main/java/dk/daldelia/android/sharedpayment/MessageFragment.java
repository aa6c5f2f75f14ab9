/*
 * Wizard text step whose arguments add a maximum length and a single-line flag to the base title
 * and hint. onAttach takes the hosting activity as the navigation listener, and onCreateView asks
 * it whether this is the last page so it can relabel the buttons. In single-line mode, each edit
 * mirrors the typed text into the status text and falls back to the reset status when the field is
 * empty.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

public class MessageFragment extends AbstractTextFragment {

    private static final String DATA_SINGLE_LINE = MessageFragment.class.getName() + ".SingleLine";
    private boolean mIsSingleLine;

    private static final String DATA_MAX_LENGTH = MessageFragment.class.getName() + ".MaxLength";

    /**
     * Builds on the base title and hint arguments; onCreateView reads the two extra keys back.
     */
    public static Bundle newArguments(String title, String hint, int maxLength, boolean isSingleLine) {
        Bundle arguments = newArguments(title, hint);
        arguments.putBoolean(DATA_SINGLE_LINE, isSingleLine);
        arguments.putInt(DATA_MAX_LENGTH, maxLength);
        return arguments;
    }

    public static MessageFragment newInstance(String title, String hint, int maxLength, boolean isSingleLine) {
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(newArguments(title, hint, maxLength, isSingleLine));
        return fragment;
    }

    protected OnNavigationListener navigationListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnNavigationListener, or this cast throws.
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    protected void changed() {
        if (mIsSingleLine) {
            String paymentDescription = getEditText().getText().toString();
            if (paymentDescription.length() != 0) {
                getStatusText().setText(paymentDescription);
            } else {
                resetStatusText();
            }
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        if (navigationListener.isLastPage(this)) {
            getSecondaryButton().setVisibility(View.INVISIBLE);
            getPrimaryButton().setText(R.string.app_ok_action);
        }

        // A missing key reads as 0 from the Bundle.
        int maxLength = getArguments().getInt(DATA_MAX_LENGTH);
        setMaxLength(maxLength);

        mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
        getEditText().setSingleLine(mIsSingleLine);

        // Puts the cursor at the end of any existing text.
        getEditText().setSelection(getEditText().getText().length());

        // Existing text longer than the limit is cut to its first maxLength characters; for
        // example, a limit of 5 turns "abcdefg" into "abcde".
        if (maxLength < getEditText().getText().length()) {
            getEditText().setText(getEditText().getText().subSequence(0, maxLength));
        }
    }

    /**
     * Replaces every filter on the field with this single length filter.
     */
    public void setMaxLength(int length) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        getEditText().setFilters(filterArray);
    }
}
