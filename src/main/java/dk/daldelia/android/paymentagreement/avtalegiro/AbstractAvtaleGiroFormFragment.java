/*
 * Base class for the country-specific agreement form fragments. The two factory helpers put an
 * agreement object into an arguments bundle under DATA_AVTALEGIRO: one puts a new empty object,
 * the other the object it is given. onAttach casts the host activity to Callback so that
 * subclasses can report field clicks and a finished save. The host pushes edited values back
 * through updateView.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;

public abstract class AbstractAvtaleGiroFormFragment extends AbstractTaskFragment {

  protected static final String DATA_AVTALEGIRO = AbstractAvtaleGiroFormFragment.class.getName() + "DATA_AVTALEGIRO";

  protected static interface Callback {
    void onAmountLimitClicked(Amount amount);

    void onCollectionTextClicked(String text);

    void onNotificationClicked(boolean notify);

    void onAvtaleGiroUpdated(String statusMessage);
  }

  protected Callback mListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callback, or this cast throws ClassCastException during
    // attach.
    mListener = (Callback) activity;
  }

  protected static Bundle fillWithArguments() {
    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_AVTALEGIRO, new ValueObjectAvtaleGiro());
    return bundle;
  }

  protected static Bundle fillWithArguments(ValueObjectAvtaleGiro avtaleGiro) {
    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_AVTALEGIRO, avtaleGiro);
    return bundle;
  }

  public abstract void updateView(ValueObjectAvtaleGiro avtaleGiro);
}
