/*
 * Norwegian AvtaleGiro form. It shows the amount limit, collection text and notification flag of
 * one agreement object, and sends that object to AvtaleGiroService when Save is pressed. The two
 * text fields cannot be typed into: clicks go to the host through Callback, which edits the value
 * elsewhere and pushes it back through updateView. Any edit enables Save. Save first runs
 * hasErrors, so a missing amount or text is flagged on its field instead of being sent.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;

public class AvtaleGiroFormNOFragment extends AbstractAvtaleGiroFormFragment implements GenericEditTextWatcher.Callback {

  private EditText mAmountLimitView;

  private EditText mCollectionTextView;

  private CheckBox mNotificationCheckbox;

  /**
   * The agreement that is shown and sent on Save. After updateView it is the host's own object. It
   * is written to saved state so that it outlives recreation.
   */
  private ValueObjectAvtaleGiro avtaleGiro;

  /**
   * Records that Save was enabled, so setupBottomToolbar applies that state when the menu is
   * inflated again on this same instance. It is not part of the saved state.
   */
  private boolean mSaveEnabled;

  static AvtaleGiroFormNOFragment newInstance() {
    AvtaleGiroFormNOFragment avtaleGiroFormFragment = new AvtaleGiroFormNOFragment();
    avtaleGiroFormFragment.setArguments(fillWithArguments());
    return avtaleGiroFormFragment;
  }

  static AvtaleGiroFormNOFragment newInstance(ValueObjectAvtaleGiro avtaleGiro) {
    AvtaleGiroFormNOFragment avtaleGiroFormFragment = new AvtaleGiroFormNOFragment();
    avtaleGiroFormFragment.setArguments(fillWithArguments(avtaleGiro));
    return avtaleGiroFormFragment;
  }

  public AvtaleGiroFormNOFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.payment_agreement_avtale_giro_form_no_fragment, container, false /*attachToRoot*/);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // An object already set through updateView takes precedence, then the saved state, so the
    // arguments only seed the first value.
    if (avtaleGiro == null && savedInstanceState != null) {
      avtaleGiro = (ValueObjectAvtaleGiro) savedInstanceState.getSerializable(DATA_AVTALEGIRO);
    }
    if (avtaleGiro == null) {
      avtaleGiro = (ValueObjectAvtaleGiro) getArguments().getSerializable(DATA_AVTALEGIRO);
    }

    setupBottomToolbar();
    setupInputFields();
    // The text watchers are attached after updateView fills the fields. The initial values
    // therefore do not count as an edit, and Save stays disabled until a value changes.
    updateView(avtaleGiro);
    setupTextWatchers();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(DATA_AVTALEGIRO, avtaleGiro);
  }

  @Override
  public void updateView(ValueObjectAvtaleGiro avtaleGiro) {
    // The views are looked up on each call, so this works before setupInputFields has stored them.
    // The reference is replaced rather than copied, so later checkbox changes and Save act on the
    // caller's object.
    this.avtaleGiro = avtaleGiro;
    ((TextView) findViewById(R.id.avtalegiro_amount_limit)).setText(getBankConfiguration().formatAmountWithoutOre(avtaleGiro.getAmountLimit()));
    ((TextView) findViewById(R.id.avtalegiro_collection_text)).setText(avtaleGiro.getCollectionText());
    ((CheckBox) findViewById(R.id.avtalegiro_notification)).setChecked(avtaleGiro.getNotification());
  }

  private void updateAvtaleGiro(final ValueObjectAvtaleGiro avtaleGiro) {

    // While isRunning reports a request in progress, repeated Save taps send nothing. done() calls
    // stopped() when the request ends.
    if (isRunning()) {
      return;
    }

    showProgressIndicator();

    AvtaleGiroService.updateAvtaleGiroAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

      @Override
      public void success(StatusMessage statusMessage) {
        // Success goes to the host, which shows the message and finishes with RESULT_OK.
        mListener.onAvtaleGiroUpdated(statusMessage.getStatusMsg());
      }

      @Override
      public void done() {
        // Ends the running state begun for this request and hides the progress indicator that was
        // shown before sending.
        stopped();
        hideProgressIndicator();
      }
    }, avtaleGiro);
  }

  private void setupBottomToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    toolbar.setVisibility(View.VISIBLE);
    toolbar.inflateMenu(R.menu.payment_agreement_avtalegiro_bottom_toolbar);
    toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {

        // Every menu click is reported as handled. Only Save acts, and only when validation
        // passes.
        if (menuItem.getItemId() == R.id.action_save) {
          if (!hasErrors()) {
            updateAvtaleGiro(avtaleGiro);
          }
        }
        return true;
      }
    });
  }

  private void enableSaveButton() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    if (toolbar != null) {
      MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_save);
      // The toolbar can be absent before the view exists, so the flag is set only when the menu
      // item can be updated as well.
      mSaveEnabled = true;
      menuItem.setEnabled(true);
    }
  }

  private void setupInputFields() {

    mAmountLimitView = (EditText) findViewById(R.id.avtalegiro_amount_limit);
    // TYPE_NULL keeps the keyboard from opening, so the field acts as a button that opens the
    // host's input screen.
    mAmountLimitView.setInputType(InputType.TYPE_NULL);
    mAmountLimitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        removeError(mAmountLimitView);
        // Any error on the field is cleared first because the value is about to change. The
        // current value is passed on so that the input screen starts from it.
        mListener.onAmountLimitClicked(avtaleGiro.getAmountLimit());
      }
    });

    mCollectionTextView = (EditText) findViewById(R.id.avtalegiro_collection_text);
    mCollectionTextView.setInputType(InputType.TYPE_NULL);
    mCollectionTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        removeError(mCollectionTextView);
        mListener.onCollectionTextClicked(avtaleGiro.getCollectionText());
      }
    });

    mNotificationCheckbox = (CheckBox) findViewById(R.id.avtalegiro_notification);
    mNotificationCheckbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enableSaveButton();
        // After recreation this object is a restored copy apart from the activity's, so Save
        // would otherwise send the old notification value.
        avtaleGiro.setNotification(mNotificationCheckbox.isChecked());
        mListener.onNotificationClicked(mNotificationCheckbox.isChecked());
      }
    });
  }

  private void setupTextWatchers() {
    // Text changes enable Save through onEditTextChanged. This includes changes made by updateView
    // after an input screen returns.
    mAmountLimitView.addTextChangedListener(new GenericEditTextWatcher(this, mAmountLimitView));
    mCollectionTextView.addTextChangedListener(new GenericEditTextWatcher(this, mCollectionTextView));
  }

  @Override
  public void onEditTextChanged() {
    enableSaveButton();
  }

  public boolean hasErrors() {

    removeAllErrors();

    EditText firstErrorTextView = null;

    // An amount of 0 or below counts as missing, the same as null.
    if (avtaleGiro.getAmountLimit() == null || !(avtaleGiro.getAmountLimit().getValue() > 0)) {
      // Each failing field gets its own error. registerError keeps only the first field found for
      // focus, so when both fail, the amount field gets focus.
      firstErrorTextView = registerError(mAmountLimitView.getId(), firstErrorTextView, R.string.payment_agreements_amountTooSmall_error);
    }

    if (TextUtils.isEmpty(avtaleGiro.getCollectionText())) {
      firstErrorTextView = registerError(mCollectionTextView.getId(), firstErrorTextView, R.string.payment_agreements_collectionText_error);
    }

    if (firstErrorTextView != null) {
      showError(firstErrorTextView);
    }

    return firstErrorTextView != null;
  }

  private EditText registerError(int viewId, EditText focusTextView, int errorMsgId) {
    EditText textView = setErrorOnTextView(viewId, errorMsgId);
    return focusTextView == null ? textView : focusTextView;
  }

  private EditText setErrorOnTextView(int viewId, int errorMsgId) {
    EditText editText = (EditText) getView().findViewById(viewId);
    editText.requestFocus();
    editText.setError(getString(errorMsgId));
    return editText;
  }

  private void showError(EditText textView) {
    textView.setFocusableInTouchMode(true);
    textView.requestFocus();
    // Removing focusable in touch mode, to not give focus to the form fields when orientation is changed
    // (overtakes the focus from force focus above)
    textView.setFocusableInTouchMode(false);
  }

  private void removeAllErrors() {
    // Clears errors and focus left from an earlier run, so each validation starts with no errors
    // shown.
    mAmountLimitView.setError(null);
    mCollectionTextView.setError(null);
    mAmountLimitView.clearFocus();
    mCollectionTextView.clearFocus();
  }

  private void removeError(EditText view) {
    view.setError(null);
    view.clearFocus();
  }
}
