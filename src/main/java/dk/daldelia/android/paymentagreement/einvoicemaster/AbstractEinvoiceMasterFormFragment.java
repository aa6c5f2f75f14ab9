package dk.daldelia.android.paymentagreement.einvoicemaster;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;

/**
 * Fragment displaying an eInvoice master form
 */
public abstract class AbstractEinvoiceMasterFormFragment extends AbstractTaskFragment {

    /**
     * Mode values stored under DATA_EINVOICE_MASTER_MODE. Subclasses compare against them to
     * choose between creating and updating.
     */
    protected static final int CREATE_MODE = 1;
    protected static final int UPDATE_MODE = 2;

    /**
     * Keys are prefixed with the class name so they cannot clash with other keys in the same
     * arguments Bundle.
     */
    protected static final String DATA_EINVOICE_MASTER = AbstractEinvoiceMasterFormFragment.class.getName() + "DATA_EINVOICE_MASTER";
    protected static final String DATA_EINVOICE_MASTER_MODE = AbstractEinvoiceMasterFormFragment.class.getName() + "DATA_EINVOICE_MASTER_MODE";

    protected Callback mListener;

    public AbstractEinvoiceMasterFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or this cast throws ClassCastException
        // when the fragment is attached.
        mListener = (Callback) activity;
    }

    /**
     * Create-mode arguments: a new empty master object plus CREATE_MODE.
     */
    protected static Bundle fillWithArguments() {
        Bundle data = new Bundle();
        ValueObjectEinvoiceMaster eInvoiceMaster = new ValueObjectEinvoiceMaster();
        data.putSerializable(DATA_EINVOICE_MASTER, eInvoiceMaster);
        data.putInt(DATA_EINVOICE_MASTER_MODE, CREATE_MODE);
        return data;
    }

    /**
     * Update-mode arguments: the given object, serialized into the Bundle, plus UPDATE_MODE.
     */
    protected static Bundle fillWithArguments(ValueObjectEinvoiceMaster _eInvoiceMaster) {
        Bundle data = new Bundle();
        data.putSerializable(DATA_EINVOICE_MASTER, _eInvoiceMaster);
        data.putInt(DATA_EINVOICE_MASTER_MODE, UPDATE_MODE);
        return data;
    }

    // defines interface which must be implemented by hosting activities
    protected interface Callback {

        void onEinvoiceMasterUpdated(ValueObjectEinvoiceMaster _eInvoiceMaster);

        void onEinvoiceMasterUpdated(String statusMessage);

        void onPhoneNumberClicked(String _phoneNumber);

        void onEmailAddressClicked(String _emailAddress);

    }

    /**
     * Used to update view with the contents of the given eInvoice master object.
     *
     * @param _eInvoiceMaster eInvoice object which values are used to populate views on fragment
     */
    public abstract void updateView(final ValueObjectEinvoiceMaster _eInvoiceMaster);
}
