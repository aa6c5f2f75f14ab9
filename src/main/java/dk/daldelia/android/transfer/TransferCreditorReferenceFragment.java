package dk.daldelia.android.transfer;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.MessageFragment;

/**
 * A wizard page for the creditor reference or the end-to-end reference of a transfer. Each change
 * is reported to the host, which must implement {@link CreditorReferenceListener}.
 */
public class TransferCreditorReferenceFragment extends MessageFragment {

    private static final String DATA_FIELD_TYPE = TransferCreditorReferenceFragment.class.getName() + ".FieldType";

    /**
     * Which reference the page edits.
     */
    public enum FieldType {
        CREDITOR_REFERENCE,
        END_TO_END
    }

    /**
     * The host of the page.
     */
    public interface CreditorReferenceListener {
        void onCreditorReferenceChanged(String reference, FieldType fieldType);
    }

    public static TransferCreditorReferenceFragment newInstance(String value, String hint, int maxLength, FieldType fieldType) {
        TransferCreditorReferenceFragment fragment = new TransferCreditorReferenceFragment();
        Bundle arguments = newArguments(value, hint, maxLength, true);
        arguments.putSerializable(DATA_FIELD_TYPE, fieldType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void changed() {
        super.changed();
        ((CreditorReferenceListener) getActivity()).onCreditorReferenceChanged(getEditText().getText().toString(),
                (FieldType) getArguments().getSerializable(DATA_FIELD_TYPE));
    }
}
