/*
 * Shows an editable multi-line message field capped at 444 characters, whose enabled flag is kept
 * in the fragment arguments. onCreateView sets the limits, applies the stored flag and then
 * restores any saved text. setEditTextEnabled can be called again later to toggle the field and
 * switch the status label. Any text counts as valid, and edits trigger no extra work.
 */
package dk.daldelia.android.payment.kid;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.Mode;

public class PaymentReceiverMessageFragment extends AbstractTextFragment {

    private static final String DATA_ENABLED = PaymentReceiverMessageFragment.class.getName() + ".Enabled";
    private static final String DATA_MESSAGE = PaymentReceiverMessageFragment.class.getName() + ".Message";

    public static PaymentReceiverMessageFragment newInstance(final boolean enabled, String message) {
        final PaymentReceiverMessageFragment frag = new PaymentReceiverMessageFragment();

        // Starts from the base class arguments holding the message, then adds the enabled flag to
        // the same bundle.
        final Bundle args = AbstractTextFragment.newArguments(message, null);
        args.putBoolean(DATA_ENABLED, enabled);
        frag.setArguments(args);

        return frag;
    }

    void setEditTextEnabled(final boolean enabled) {
        // Stored first, so the status label below reads the new value through isEditTextEnabled.
        getArguments().putBoolean(DATA_ENABLED, enabled);

        if (getEditText() != null) {
            // The field itself is toggled only in edit mode, while the status label changes in
            // every mode.
            if (getMode() == Mode.Edit) {
                getEditText().setEnabled(enabled);
            }
            getStatusText().setText(isEditTextEnabled() ? R.string.payment_receiverMessage_label : R.string.payment_receiverMessage_unavailable_label);
        }
    }

    public void setMessage(final String message) {
        // Needs the view to exist, since getEditText is used here without a check.
        getEditText().setText(message);
    }

    @Override
    protected void changed() {
        //Do nothing
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    private boolean isEditTextEnabled() {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState) {
        getStatusText().setSingleLine(false);
        final InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(12 + 432);
        getEditText().setSingleLine(false);
        getEditText().setFilters(fArray);

        setEditTextEnabled(isEditTextEnabled());
        // Places the cursor at the end of the initial text; a message restored just below replaces
        // that text.
        getEditText().setSelection(getEditText().getText().length());

        if (savedInstanceState != null) {
            final String message = savedInstanceState.getString(DATA_MESSAGE);
            if (!TextUtils.isEmpty(message)) {
                getEditText().setText(message);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final Editable editable = getEditText().getText();
        // Only a non-empty message is saved, so an empty field restores nothing and keeps the
        // argument text.
        if (editable != null && !TextUtils.isEmpty(editable.toString())) {
            outState.putString(DATA_MESSAGE, editable.toString());
        }
    }
}
