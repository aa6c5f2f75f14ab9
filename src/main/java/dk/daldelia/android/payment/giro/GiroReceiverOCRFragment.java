/*
 * Collects the receiver OCR number for a giro payment on top of the shared number-entry fragment,
 * which calls back here for length, validation, error text and change events. The enabled flag and
 * creditor type can be pushed in by setEnabled and setGiroType before the activity exists;
 * otherwise they are restored from saved state or the creation arguments in onActivityCreated.
 * Validation and error text follow the same order: disabled, then no creditor type, then the
 * minimum length of that type, then the modulo-10 check digit. Edits, done and next presses go to
 * the hosting activity, which must implement both Callback and EditDoneInterface.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;

public class GiroReceiverOCRFragment extends AbstractNumberFragment {

  /**
   * Bundle key for the enabled flag, used both in the creation arguments and in saved state.
   */
  private static final String DATA_ENABlED = GiroReceiverOCRFragment.class
      .getName() + "Enabled";


  private static final String DATA_CREDITOR_TYPE = GiroReceiverOCRFragment.class
      .getName() + "CreditorType";
  /**
   * Null until set by setGiroType or restored; while null, any value is accepted.
   */
  CreditorType accountType;
  Callback mListenet;
  /**
   * Boxed so that null can mean "not yet known", which lets setEnabled and onActivityCreated tell
   * a first value apart from a change.
   */
  Boolean enabled;
  EditDoneInterface mEditDone;

  interface Callback {

    void onDone();

    void onReceiverOCRChanged(String ocr);
  }

  public static Fragment newInstance(CreditorType creditorType, String label,
      boolean isEnabled) {

    final GiroReceiverOCRFragment fragment = new GiroReceiverOCRFragment();
    // The secondary text is the creditor type name followed by ": ", or empty when no type is
    // given.
    Bundle extras = addExtras(label, creditorType == null ? ""
        : creditorType.name() + ": ");
    extras.putSerializable(DATA_CREDITOR_TYPE, creditorType);
    extras.putBoolean(DATA_ENABlED, isEnabled);
    fragment.setArguments(extras);
    return fragment;
  }

  /**
   * The OCR number for accounts that has a registered deferred payment receivers OCR number.
   * <p/>
   * Will change the number of digits accepted to a minimum vs the already set flag for the
   * CreditorType.
   */
  public void setGiroType(CreditorType creditorType) {
    this.accountType = creditorType;
    if (creditorType == null) {
      setSecondary("");
      return;
    }
    setSecondary(creditorType.name() + ": ");
  }

  /**
   * If not enabled, will not allow but set value.
   *
   * @param isEnabled Will change the receivers OCR to be disabled and thus not accept values. Also
   *                  the minimum length. Value will however be present if set by other actions.
   */
  public void setEnabled(boolean isEnabled) {
    // The first value is only stored; innerChange runs only when a later call actually flips the
    // flag.
    if (enabled == null) {
      enabled = isEnabled;
      return;
    }
    if (enabled == isEnabled) {
      return;
    }
    enabled = isEnabled;
    innerChange();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Casts fail with ClassCastException unless the activity implements both Callback and
    // EditDoneInterface.
    mListenet = ((Callback) activity);
    this.mEditDone = (EditDoneInterface) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Saved state is used only when isCorrectSavedInstanceState accepts it; otherwise the creation
    // arguments are read.
    Bundle extras = isCorrectSavedInstanceState(savedInstanceState) ? savedInstanceState : null;
    if (extras == null) {
      extras = getArguments();
    }

    // Values already pushed in through setEnabled or setGiroType win over the bundle.
    if (enabled == null) {
      enabled = extras.getBoolean(DATA_ENABlED);
    }
    if (accountType == null) {
      accountType = (CreditorType) extras
          .getSerializable(DATA_CREDITOR_TYPE);
    }
  }

  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(DATA_ENABlED, enabled);
    outState.putSerializable(DATA_CREDITOR_TYPE, accountType);
  }

  @Override
  protected int getMaxLength() {
    // A length of 0 while disabled keeps the field from taking input.
    return enabled ? 25 : 0;
  }

  @Override
  protected boolean isValid(String value) {
    if (!enabled) {
      return false;
    }
    // Without a creditor type there is no minimum length to check against, so any value passes.
    if (accountType == null) {
      return true;
    }
    if (value.length() < accountType.getOcrMinLength()) {
      return false;
    }
    // Reached only once the length is enough, so a short value fails on length rather than on the
    // check digit.
    if  (!ModuloCalculator.checkModuloTen(value)) {
      return false;
    }
    return true;
  }

  @Override
  protected void onPrimaryPressed() {
    mListenet.onDone();
  }

  @Override
  protected void onSecondaryPressed() {
    mEditDone.onEditDoneOrNext();
  }

  @Override
  protected void onChange(String value) {
    mListenet.onReceiverOCRChanged(value);
  }

  @Override
  protected String getErrorMessage(String value) {
    // getString needs the fragment to be attached, so no message is built before then.
    if (!isAdded()) {
      return "";
    }
    if (!enabled) {
      return getString(R.string.giro_ocr_unavailable_label);
    }
    if (accountType == null) {
      return "";
    }
    // Same checks in the same order as isValid, so each rejected value gets the message for the
    // first rule it breaks.
    if (value.length() < accountType.getOcrMinLength()) {
      return getString(ValidateGiroSE.getOcrLengthErrorResId(accountType));
    }
    if (!ModuloCalculator.checkModuloTen(value)) {
      return getString(R.string.giro_payIdNotCorrect_error);
    }
    return "";
  }


  @Override
  protected String getPostSplit(String value) {
    return "";
  }

  @Override
  protected String getPreSplit(String value) {
    return "";
  }
}
