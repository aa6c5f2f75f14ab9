package dk.daldelia.android.paymentagreement.betalingsservice;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;

/**
 * Base for Betalingsservice form fragments that receive a ValueObjectBetalingsservice through their
 * arguments and report field clicks and the saved agreement to the host activity.
 */
public abstract class AbstractBetalingsserviceFormFragment extends AbstractTaskFragment {

    /**
     * The key is prefixed with the class name so it cannot collide with other argument keys in the
     * same Bundle.
     */
    protected static final String DATA_BETALINGSSERVICE = AbstractBetalingsserviceFormFragment.class.getName() + "DATA_BETALINGSSERVICE";

    protected Callback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, otherwise attaching throws
        // ClassCastException.
        mListener = (Callback) activity;
    }

    public abstract void updateView(ValueObjectBetalingsservice betalingsservice);

    /**
     * Arguments for a new agreement: an empty ValueObjectBetalingsservice.
     */
    protected static Bundle fillWithArguments() {
        Bundle args = new Bundle();
        args.putSerializable(DATA_BETALINGSSERVICE, new ValueObjectBetalingsservice());
        return args;
    }

    protected static Bundle fillWithArguments(ValueObjectBetalingsservice betalingsservice) {
        Bundle args = new Bundle();
        args.putSerializable(DATA_BETALINGSSERVICE, betalingsservice);
        return args;
    }

    protected interface Callback {
        void onFromAccountClicked(String accountId);

        void onDebitorIdClicked(String debitorId);

        void onDebitorGroupClicked(String debitorGroup);

        void onCustomerIdClicked(String customerId);

        void onBetalingsserviceCreated(String message);
    }
}
