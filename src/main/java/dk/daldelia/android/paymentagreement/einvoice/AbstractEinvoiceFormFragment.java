/*
 * Base for fragments that show an e-invoice form. Subclasses are created with a Bundle that holds
 * a serializable ValueObjectEinvoice under DATA_EINVOICE, either a new empty one or a given one.
 * User actions go back to the host activity through Callback.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;

public abstract class AbstractEinvoiceFormFragment extends AbstractTaskFragment {

    protected static final String DATA_EINVOICE = AbstractEinvoiceFormFragment.class.getName() + "DATA_EINVOICE";

    protected Callback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException when
        // the fragment attaches.
        mListener = (Callback) activity;
    }

    public abstract void updateView(final ValueObjectEinvoice einvoice);

    /**
     * Stores a new empty ValueObjectEinvoice, so subclasses built this way find a non-null value
     * under DATA_EINVOICE.
     */
    protected static Bundle fillWithArguments() {
        Bundle args = new Bundle();
        args.putSerializable(DATA_EINVOICE, new ValueObjectEinvoice());
        return args;
    }

    protected static Bundle fillWithArguments(final ValueObjectEinvoice einvoice) {
        Bundle args = new Bundle();
        args.putSerializable(DATA_EINVOICE, einvoice);
        return args;
    }

    protected interface Callback {
        void onPhoneNumberClicked(String phoneNumber);

        void onEmailAddressClicked(String email);

        void onEinvoiceUpdated(String id);
    }
}
