/*
 * Collects the giro reference number, checked only with the modulo-10 check digit. Its input
 * length depends on the creditor type, which comes from the creation arguments or saved state
 * unless setSecondaryValue set it first. The entered value is framed by "<" before it and "+"
 * after it once non-empty. Edits and done presses go to the hosting activity's CallBack, and next
 * presses go to its EditDoneInterface.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;

public class GiroReferenceNoFragment extends AbstractNumberFragment {

  private static final String DATA_CREDITOR_TYPE =  GiroReferenceNoFragment.class
          .getName() + "CreditorType";

  interface CallBack {

    void onDone();

    void onReferenceNoChanged(String referenceNo);
  }

  private CallBack mListener;

  private EditDoneInterface mEditDone;

  private CreditorType mCreditorType;

  /**
   * creditorType must be non-null, since its toString() becomes the secondary label.
   */
  public static GiroReferenceNoFragment newInstance(CreditorType creditorType, String label) {

    final GiroReferenceNoFragment fragment = new GiroReferenceNoFragment();
    Bundle extras = addExtras(label, creditorType.toString());
    extras.putSerializable(DATA_CREDITOR_TYPE, creditorType);

    fragment.setArguments(extras);
    return fragment;
  }

  /**
   * Updates the shown label and the type that getMaxLength reads.
   */
  public void setSecondaryValue(CreditorType creditorType) {
    setSecondary(creditorType.toString());
    mCreditorType = creditorType;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mListener = ((CallBack) activity);
    this.mEditDone = (EditDoneInterface) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle extras = isCorrectSavedInstanceState(savedInstanceState) ? savedInstanceState
        : null;
    // A type already set through setSecondaryValue is kept; otherwise it comes from saved state
    // when accepted, else from the arguments.
    if (mCreditorType == null) {
      mCreditorType = (CreditorType) (extras == null ? getArguments()
          : extras).getSerializable(DATA_CREDITOR_TYPE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(DATA_CREDITOR_TYPE, mCreditorType);
  }

  @Override
  protected int getMaxLength() {
    // FI71 allows 15 digits and every other type allows 16.
    return mCreditorType == CreditorType.FI71 ? 15 : 16;
  }

  @Override
  protected boolean isValid(String value) {
    return ModuloCalculator.checkModuloTen(value);
  }

  @Override
  protected void onPrimaryPressed() {
    mListener.onDone();
  }

  @Override
  protected void onSecondaryPressed() {
    mEditDone.onEditDoneOrNext();

  }

  @Override
  protected void onChange(String value) {
    mListener.onReferenceNoChanged(value);
  }

  @Override
  protected String getErrorMessage(String value) {
    if (value.length() > 1)  {
      return getString(R.string.giro_payIdNotCorrect_error);
    }
    return "";
  }

  @Override
  protected String getPostSplit( String value) {
    if  (value.length() == 0) {
      return "";
    }
    // The trailing "+" appears only once there is at least one character.
    return "+";
  }

  @Override
  protected boolean addZerosInHintText() {
    return  true;
  }

  @Override
  protected String getPreSplit(String value) {
    return "<";
  }
}
