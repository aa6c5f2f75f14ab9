/*
 * Base class for the new AvtaleGiro form fragments. It fixes the Bundle keys and the two argument
 * layouts, and holds the host activity as the Callback through which subclasses report a save,
 * taps on fields and the need to accept the terms. Subclasses supply updateView and
 * saveAvtaleGiro.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;

public abstract class NewAbstractAvtaleGiroFormFragment extends AbstractTaskFragment
{
    protected Callback mListener;

    protected static final String DATA_AVTALEGIRO = NewAbstractAvtaleGiroFormFragment.class.getName() + "DATA_AVTALEGIRO";

    protected static final String DATA_AMOUNT = NewAbstractAvtaleGiroFormFragment.class.getName() + "DATA_AMOUNT";

    public abstract void updateView(ValueObjectNewAvtaleGiro avtaleGiro);

    public abstract void saveAvtaleGiro();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement Callback; otherwise attaching throws a
        // ClassCastException.
        mListener = (Callback) activity;
    }

    /**
     * Arguments for an empty form: a new ValueObjectAvtaleGiro and an empty amount string, so both
     * keys are always present.
     */
    protected static Bundle fillWithArguments()
    {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_AVTALEGIRO, new ValueObjectAvtaleGiro());
        bundle.putString(DATA_AMOUNT, "");
        return bundle;
    }

    /**
     * Arguments for a form prefilled from a suggestion; the amount is stored exactly as given.
     */
    protected static Bundle fillWithArguments(final ValueObjectNewAvtaleGiro avtaleGiroSuggestion, final String amount)
    {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_AVTALEGIRO, avtaleGiroSuggestion);
        bundle.putString(DATA_AMOUNT, amount);
        return bundle;
    }

    protected interface Callback
    {
        void onAvtaleGiroSaved();

        void onCollectionTextClicked(String listId);

        void onDebitorAccountClicked(String listId);

        void onAmountLimitClicked(Amount amount);

        void onNotificationClicked(boolean checked);

        void acceptTermsNeeded();
    }
}
