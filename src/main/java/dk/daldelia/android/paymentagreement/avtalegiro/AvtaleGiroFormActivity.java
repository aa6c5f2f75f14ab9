/*
 * Hosts the AvtaleGiro agreement form and keeps the single ValueObjectAvtaleGiro being edited. It
 * builds the form fragment through the configured State and lays an amount or text input fragment
 * over the form when the form reports a field click. Each input callback writes the value into the
 * agreement object, removes that input fragment and calls updateView on the form. When the form
 * reports a successful save, the activity shows the status message, returns RESULT_OK with the
 * agreement type and finishes. The agreement is kept across recreation through saved instance
 * state.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AmountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;

public class AvtaleGiroFormActivity extends AbstractSignActivity implements AbstractAvtaleGiroFormFragment.Callback, AmountFormInputFragment.Callback, TextFormInputFragment.Callback {

  private static final String FIELD_COLLECTION_TEXT = "FIELD_COLLECTION_TEXT";

  private static final String TAG_AVTALEGIRO_FRAGMENT = AvtaleGiroFormActivity.class.getName() + "TAG_AVTALEGIRO_FRAGMENT";

  private static final String TAG_ACTIVE_FRAGMENT = AvtaleGiroFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

  private static final String DATA_AVTALEGIRO_OBJECT = AvtaleGiroFormActivity.class.getName() + "DATA_AVTALEGIRO_OBJECT";

  public static final int REQUEST_CODE_AVTALEGIRO_FORM = 700;

  private State mState;

  private ValueObjectAvtaleGiro mAvtaleGiro;

  public static Intent getLauncherIntent(Context context, ValueObjectAvtaleGiro avtaleGiro) {
    Intent intent = new Intent(context, AvtaleGiroFormActivity.class);
    intent.putExtra(DATA_AVTALEGIRO_OBJECT, avtaleGiro);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The State comes from the shared configuration on every create, so that configuration decides
    // which form fragment gets built.
    mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getAvtaleGiroFormState();
    AbstractAvtaleGiroFormFragment avtaleGiroFormFragment = (AbstractAvtaleGiroFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT);
    AbstractFormInputFragment activeFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

    // Settings current subtitle when rotation screen (right subtitle would not be displayed otherwise)
    if (activeFragment != null) {
      getSupportActionBar().setSubtitle(activeFragment.getTitle());
    }

    // Saved state takes precedence over the launch intent, so edits made before a rotation are
    // kept. With neither source, mAvtaleGiro stays null until the branch below.
    if (savedInstanceState != null) {
      mAvtaleGiro = (ValueObjectAvtaleGiro) savedInstanceState.getSerializable(DATA_AVTALEGIRO_OBJECT);
    } else {
      if (getIntent().getSerializableExtra(DATA_AVTALEGIRO_OBJECT) != null) {
        mAvtaleGiro = (ValueObjectAvtaleGiro) getIntent().getSerializableExtra(DATA_AVTALEGIRO_OBJECT);
      }
    }

    // After recreation the fragment manager restores the form fragment, so a new one is only built
    // and added on first creation. With no incoming agreement, an empty one is created here, and
    // the form receives its own empty object through its arguments.
    if (avtaleGiroFormFragment == null) {
      if (mAvtaleGiro != null) {
        avtaleGiroFormFragment = mState.formFragmentInstance(mAvtaleGiro);
      } else {
        mAvtaleGiro = new ValueObjectAvtaleGiro();
        avtaleGiroFormFragment = mState.formFragmentInstance();
      }
      getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), avtaleGiroFormFragment, TAG_AVTALEGIRO_FRAGMENT).commit();
    }

    // Only the Norwegian form shows the collection text as the screen title.
    boolean isNO = avtaleGiroFormFragment != null && avtaleGiroFormFragment instanceof AvtaleGiroFormNOFragment;
    if (isNO) {
      if (mAvtaleGiro != null && mAvtaleGiro.getCollectionText() != null) {
        setTitle(mAvtaleGiro.getCollectionText());
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(DATA_AVTALEGIRO_OBJECT, mAvtaleGiro);
  }

  @Override
  public void onAmountLimitClicked(Amount amount) {
    // An unset amount limit starts the input at zero.
    applyFragment(AmountFormInputFragment.newInstance(amount != null ? amount.getValue() : 0, null, false));
  }

  @Override
  public void onCollectionTextClicked(String text) {
    applyFragment(TextFormInputFragment.newInstance(text, getString(R.string.payment_agreements_avtaleGiro_collectionText_label), 20, true, FIELD_COLLECTION_TEXT));
  }

  @Override
  public void onAmountSet(long value, boolean valueOutsideBounds) {
    // valueOutsideBounds is not checked, so any returned value becomes the new limit.
    mAvtaleGiro.setAmountLimit(new Amount(value));
    closeActiveFragment();
    refreshFormFragment();
  }

  @Override
  public void onTextSet(String text, String tag) {
    // Only FIELD_COLLECTION_TEXT is handled. Text returned with any other tag is dropped, but the
    // input fragment is still closed and the form is still refreshed.
    switch (tag) {
      case FIELD_COLLECTION_TEXT:
        mAvtaleGiro.setCollectionText(text);
        break;
    }
    closeActiveFragment();
    refreshFormFragment();
  }

  @Override
  public void onNotificationClicked(boolean notify) {
    // This only records the choice; the form is not refreshed because the checkbox already shows
    // it.
    mAvtaleGiro.setNotification(notify);
  }

  @Override
  public void onAvtaleGiroUpdated(String statusMessage) {
    DefaultToast.showLongToast(statusMessage);

    // The result carries the agreement type under the list activity's key, next to RESULT_OK.
    Intent i = new Intent();
    i.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "AVTALE_GIRO");
    setResult(Activity.RESULT_OK, i);

    finish();
  }

  @Override
  public void onCancelled() {
    // Cancelling leaves the agreement unchanged and only removes the input fragment.
    closeActiveFragment();
  }

  @Override
  protected int getTitleId() {
    return R.string.payment_agreements_avtaleGiro_title;
  }

  /**
   * The input fragment is added on top of the form in the same container instead of replacing it.
   * The form therefore keeps its state and shows again once the input fragment is removed. The
   * subtitle shows the input's title until closeActiveFragment clears it.
   */
  private void applyFragment(AbstractFormInputFragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
    transaction.commit();
    getSupportActionBar().setSubtitle(fragment.getTitle());
  }

  @Override
  public void onBackPressed() {
    // Closing the fragment if it is active when clicking "back"
    Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
    // The contains check skips a fragment that the manager still finds by tag but no longer lists.
    // The keyboard is hidden before the input fragment is removed so that it does not remain over
    // the form.
    if (f != null && getSupportFragmentManager().getFragments().contains(f)) {
      InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
      closeActiveFragment();
    } else {
      super.onBackPressed();
    }
  }

  private void closeActiveFragment() {
    Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
    // Clearing the subtitle undoes the one set in applyFragment.
    if (f != null && getSupportFragmentManager().getFragments().contains(f)) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(f);
      transaction.commit();
      getSupportActionBar().setSubtitle("");
    }
  }

  private void refreshFormFragment() {
    AbstractAvtaleGiroFormFragment formFragment = (AbstractAvtaleGiroFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT);
    // This relies on the form fragment added in onCreate. Because the activity passes its own
    // object, the form then holds that same instance.
    formFragment.updateView(mAvtaleGiro);
  }

  @Override
  protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
    return true;
  }

  @Override
  protected boolean isSecure() {
    return true;
  }

  @Override
  protected boolean showActionbarUp() {
    return true;
  }

  /**
   * Norwegian State. It builds AvtaleGiroFormNOFragment with either an empty agreement or the
   * given one.
   */
  public static class NOState implements State {

    @Override
    public AbstractAvtaleGiroFormFragment formFragmentInstance() {
      return AvtaleGiroFormNOFragment.newInstance();
    }

    @Override
    public AbstractAvtaleGiroFormFragment formFragmentInstance(ValueObjectAvtaleGiro avtaleGiro) {
      return AvtaleGiroFormNOFragment.newInstance(avtaleGiro);
    }
  }

  /**
   * Strategy taken from configuration for building the form fragment. onCreate calls the
   * one-argument method when an agreement came in and the no-argument method otherwise.
   */
  public interface State {
    AbstractAvtaleGiroFormFragment formFragmentInstance();

    AbstractAvtaleGiroFormFragment formFragmentInstance(ValueObjectAvtaleGiro avtaleGiro);
  }

}
