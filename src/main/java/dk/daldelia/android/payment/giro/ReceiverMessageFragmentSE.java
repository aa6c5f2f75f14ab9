/*
 * A fragment for the optional multi-line message to the receiver, limited to 444 characters.
 * Whether the message can be edited is stored in the fragment's arguments, so the setting survives
 * recreation and is applied again in onCreateView, while setEditTextEnabled can change it at any
 * time.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.InputFilter;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.Mode;

public class ReceiverMessageFragmentSE extends AbstractTextFragment {
    private static final String DATA_ENABLED = ReceiverMessageFragmentSE.class.getName() + ".Enabled";

    public static ReceiverMessageFragmentSE newInstance(final boolean enabled, final String text) {
        final ReceiverMessageFragmentSE fragment = new ReceiverMessageFragmentSE();
        final Bundle args = newArguments(text, null, Mode.Edit);
        args.putBoolean(DATA_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the flag first so a later view creation picks it up. The view is touched only once it
     * exists, and the field is enabled or disabled only in Edit mode, while the status label
     * switches between the placeholder and the unavailable text.
     */
    void setEditTextEnabled(final boolean enabled) {
        final Bundle args = getArguments();
        args.putBoolean(DATA_ENABLED, enabled);

        if (getEditText() != null) {
            if (getMode() == Mode.Edit) {
                getEditText().setEnabled(enabled);
            }
            getStatusText().setText(isEditTextEnabled() ? R.string.giro_receiverMessage_placeholder : R.string.giro_receiverMessage_unavailable_label);
        }
    }

    private boolean isEditTextEnabled() {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState) {
        getStatusText().setSingleLine(false);
        final InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(444)};
        getEditText().setSingleLine(false);
        getEditText().setFilters(filters);
        setEditTextEnabled(isEditTextEnabled());
        // Puts the cursor after any preset text.
        getEditText().setSelection(getEditText().getText().length());
    }

    @Override
    protected void changed() {
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    protected boolean showKeyboard() {
        return false;
    }
}
