/*
 * Drives a form for creating or editing a recurring agreement, either a transfer between own
 * accounts or a payment to a third party, chosen by a boolean argument. The arguments bundle
 * carries the agreement value object; onActivityCreated reads it, builds the bottom toolbar, wires
 * the fields, fills them and then attaches text watchers. The fields take no typed input: each tap
 * hands control to the host activity, which is expected to collect the value and refresh the form
 * through updateView. Save validates with hasErrors, converts account ids to the API form and
 * sends one of four service requests, whose listener reports success back to the host.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.FrequencyFormInputFragment;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.paymentagreement.service.RegularPaymentService;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Allows the user to create or edit a payment agreement.
 */
public abstract class AbstractRegularTransferFormFragment extends AbstractTaskFragment implements
        GenericEditTextWatcher.Callback {

  /**
   * Callback interface to the Activity that contains this Fragment.
   *
   * The different click methods below notify the Fragment's holding activity when the different fields in the form are
   * clicked.
   */
  protected interface Callback {
    void onFrequencyAndDatesClicked();

    void onToAccountClicked();

    void onTo3rdPartyAccountClicked();

    void onAmountClicked(Amount amount);

    void onFromMessageClicked(String fromMessage);

    void onToMessageClicked(String toMessage);

    /**
     * Called after a successful create or update of either kind, with the status text from the
     * response.
     */
    void onRegularTransferCreated(String msg);

    void onCreditorReferenceClicked(String creditorReference);

    void onFromAccountClicked(String sender);
  }

  /**
   * Callback object used to invoke methods in the activity that holds this fragment.
   */
  protected Callback mListener;

  /**
   * Input field for selecting frequency as well as start and maybe end date for the payment agreement.
   */
  protected EditText mFrequencyView;

  /**
   * Input field for selecting the account to pay from.
   */
  protected EditText mFromAccountView;

  /**
   * Input field for entering the amount to transfer.
   */
  protected EditText mAmountView;

  /**
   * Input field for entering a message (evt invoice number) from the account owner.
   */
  protected EditText mFromMessageView;

  /**
   * Input field for selecting the account to transfer to.
   */
  protected EditText mToAccountView;

  /**
   * Input field from entering a message (evt invoice number) for the receiver.
   */
  protected EditText mToMessageView;

  /**
   * The agreement being edited, shared by display, validation and save. It is set from the
   * arguments only while null, replaced by each updateView call, and mutated on save when its
   * account ids are converted to the API form.
   */
  protected ValueObjectRegularTransfer regularTransfer;

  /** Indicates whether the transfer is to a 3rd party or an own account. */
  private boolean mRegularTransferTo3rdParty;

  /**
   * Starts false and is set true only by enableSaveButton. setupBottomToolbar reads it when it
   * inflates the menu, so a rebuilt toolbar on the same instance keeps save enabled.
   */
  private boolean mSaveEnabled;

  /**
   * Builds arguments for a new agreement. If a default payment account id exists, it is preset as
   * the from account; a null or empty id gives a blank value object. Both branches store the same
   * mode flag.
   */
  protected static Bundle fillWithArguments(boolean regularTransferTo3rdParty) {
    Bundle bundle = new Bundle();
    String defaultPaymentAccountId = AccountService.getDefaultPaymentAccountId();
    if (TextUtils.isEmpty(defaultPaymentAccountId)) {
      bundle.putSerializable(DATA_REGULAR_TRANSFER, new ValueObjectRegularTransfer());
      bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty);
    } else {
      ValueObjectRegularTransfer vo = new ValueObjectRegularTransfer();
      vo.setFromAccount(defaultPaymentAccountId);
      bundle.putSerializable(DATA_REGULAR_TRANSFER, vo);
      bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty);
    }
    return bundle;
  }

  /**
   * Builds arguments for editing: the given value object is stored as it is, together with the
   * mode flag.
   */
  protected static Bundle fillWithArguments(ValueObjectRegularTransfer regularTransferValueObject, boolean regularTransferTo3rdParty) {
    Bundle bundle = new Bundle();
    bundle.putSerializable(DATA_REGULAR_TRANSFER, regularTransferValueObject);
    bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty);
    return bundle;
  }

  /**
   * Prefixed with the class name so the key cannot clash with other entries in the same bundle.
   */
  protected static final String DATA_REGULAR_TRANSFER = AbstractRegularTransferFormFragment.class.getName() + "DATA_REGULAR_TRANSFER";

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception.
    mListener = (Callback) activity;

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // An object already held, for example one set earlier by updateView, wins over the arguments.
    if (regularTransfer == null) {
      regularTransfer = (ValueObjectRegularTransfer) getArguments().getSerializable(DATA_REGULAR_TRANSFER);
    }
    if (getArguments() != null) {
      mRegularTransferTo3rdParty = getArguments().getBoolean("regularTransferTo3rdParty");
    }

    // Order matters. The views must be looked up before updateView writes into them. The watchers
    // are attached only after the first fill, so the initial setText calls do not reach them and
    // do not enable save.
    setupBottomToolbar();
    setupInputFields();
    updateView(regularTransfer);
    setupTextWatchers();
  }

  /**
   * Falls back to the arguments without caching the result in the field.
   */
  protected ValueObjectRegularTransfer getRegularTransferValueObject() {
    if (regularTransfer == null) {
      return (ValueObjectRegularTransfer) getArguments().getSerializable(DATA_REGULAR_TRANSFER);
    }
    return regularTransfer;
  }

  /**
   * Updates the view with data from the given data object.
   *
   * @param vo
   *          the data object
   */
  public void updateView(ValueObjectRegularTransfer vo) {
    // The stored object becomes the one that later validation and save use. The frequency text is
    // rebuilt only when both frequency and next payment date are present; otherwise the view keeps
    // its previous text.
    regularTransfer = vo;

    // ---- Set the Frequency text ----
    // Format of text:
    // <Frequency> \n <NextpaymentDate> \n <LastPaymentDate>

    if ((vo.getFrequency() != null) && (vo.getNextPaymentDate() != null)) {
      String nextDateText;
      String lastPaymentDate;
      SimpleDateFormat sdf = new SimpleDateFormat(FrequencyFormInputFragment.DATE_FORMAT_END_OF_MONTH);

      // Agreements due on the last day of the month use the end-of-month pattern; every other
      // frequency uses the bank's general date format. Stored dates are year-month-day strings,
      // parsed by getCalendarFromString.
      if (vo.getFrequency().getId().equals("MONTHLY_ULTIMO")) {
        nextDateText = sdf.format(getCalendarFromString(vo.getNextPaymentDate()).getTime());
      } else {
        nextDateText = MobilebankConfiguration.getInstance().formatDate(getCalendarFromString(vo.getNextPaymentDate()).getTime());
      }

      // With no last payment date, the third line shows the no-end-date placeholder, or stays
      // blank when the next-date text is empty.
      if (TextUtils.isEmpty(vo.getLastPaymentDate())) {
        // If nextDateText is empty then last date is also empty!
        if (!TextUtils.isEmpty(nextDateText)) {
          lastPaymentDate = getContext().getResources().getString(R.string.payment_agreements_noEndDate_placeholder);
        } else {
          lastPaymentDate = "";
        }
      } else {
        if (vo.getFrequency().getId().equals("MONTHLY_ULTIMO")) {
          lastPaymentDate = sdf.format(getCalendarFromString(vo.getLastPaymentDate()).getTime());
        } else {
          lastPaymentDate = MobilebankConfiguration.getInstance().formatDate(getCalendarFromString(vo.getLastPaymentDate()).getTime());
        }
      }

      // Produces three lines, for example the frequency label, then the next date, then the end
      // date or the placeholder.
      String frequencyText = vo.getFrequency().getLabel() + "\n" + nextDateText + "\n" + lastPaymentDate;
      mFrequencyView.setText(frequencyText);
    }

    // ---- Set the Account no ----

    if (vo.getFromAccount() != null) {
      // A known account is shown by its own name; an id not found, such as a third-party account,
      // is shown as the raw id.
      AccountImpl account = AccountService.getAccountById(vo.getFromAccount());
      if (account == null) {
        mFromAccountView.setText(vo.getFromAccount());
      } else {
        mFromAccountView.setText(account.getOwnName());
      }
    }

    if (vo.getToAccount() != null) {
      AccountImpl account = AccountService.getAccountById(vo.getToAccount());
      if (account == null) {
        mToAccountView.setText(vo.getToAccount());
      } else {
        mToAccountView.setText(account.getOwnName());
      }
    }

    // ---- Set the amount text ----
    mAmountView.setText(getBankConfiguration().formatAmount(vo.getAmount(), false));

    // ----- Set message text -----
    mFromMessageView.setText(vo.getOwnMessage());
    mToMessageView.setText(vo.getToMessage());
  }

  /**
   * Makes the bottom toolbar visible and inflates its menu, and sets the save item's enabled state
   * from mSaveEnabled. The click handler returns true for every item, so all menu clicks are
   * consumed here.
   */
  private void setupBottomToolbar() {
    Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    bottomToolbar.setVisibility(View.VISIBLE);
    bottomToolbar.inflateMenu(R.menu.payment_agreement_regulartransfer_bottom_toolbar);
    bottomToolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
    bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
          // hasErrors also marks the failing fields, so nothing is sent while any rule fails.
          if (!hasErrors()) {
            String fromAccount = regularTransfer.getFromAccount();
            // Both ids are converted to the API form on the shared object itself, so the form's
            // object keeps that form after the request is sent.
            String formattedAccount = getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(fromAccount);
            regularTransfer.setFromAccount(formattedAccount);

            String toAccount = regularTransfer.getToAccount();
            formattedAccount = getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(toAccount);
            regularTransfer.setToAccount(formattedAccount);

            // A missing entity key means the agreement was never stored. For example, a new
            // agreement in third-party mode goes to createRegularPayment, and an existing
            // own-account one goes to updateRegularTransfer.
            if (isNew()) {
              if (mRegularTransferTo3rdParty) {
                createRegularPayment(regularTransfer);
              } else {
                createRegularTransfer(regularTransfer);
              }
            } else {
              if (mRegularTransferTo3rdParty) {
                updateRegularPayment(regularTransfer);
              } else {
                updateRegularTransfer(regularTransfer);
              }
            }
          }
        }

        return true;
      }
    });
  }

  /**
   * The toolbar lookup may return null, in which case neither the flag nor the item changes.
   * Nothing in this class sets the flag back to false.
   */
  private void enableSaveButton() {
    Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    if (bottomToolbar != null) {
      MenuItem menuItem = bottomToolbar.getMenu().findItem(R.id.action_save);
      mSaveEnabled = true;
      menuItem.setEnabled(true);
    }
  }

  /**
   * Initializes the form input fields and sets up any needed field specific listeners and configuraitons.
   */
  protected void setupInputFields() {
    // -- Setup frequency field

    mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequencyAndDates);
    // Each field's listener removes itself after notifying the host so that a quick second tap
    // cannot open the same picker twice. Within this class only setupInputFields installs these
    // listeners, so the field ignores taps until it runs again.
    mFrequencyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mFrequencyView);
        mListener.onFrequencyAndDatesClicked();
        // Remove the click listener so a further click does not call the listener method a second time.
        if (mFrequencyView != null) {
          mFrequencyView.setOnClickListener(null);
        }
      }
    });

    // -- Setup from account field
    mFromAccountView = (EditText) findViewById(R.id.reqularTransfer_sender_accountid);
    // TYPE_NULL keeps the soft keyboard closed; the value comes from the host activity instead.
    mFromAccountView.setInputType(InputType.TYPE_NULL); // Disable keyboard
    mFromAccountView.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mFromAccountView);
        // Passes the current value so the host can preselect it.
        mListener.onFromAccountClicked(regularTransfer.getFromAccount());
        if (mFromAccountView != null) {
          mFromAccountView.setOnClickListener(null);
        }
      }
    });

    // -- Setup amount field
    mAmountView = (EditText) findViewById(R.id.reqularTransfer_amount);
    mAmountView.setInputType(InputType.TYPE_NULL); // Disable keyboard
    mAmountView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mAmountView);
        mListener.onAmountClicked(regularTransfer.getAmount());
        if (mAmountView != null) {
          mAmountView.setOnClickListener(null);
        }
      }
    });

    // -- Setup fromMessage field
    mFromMessageView = (EditText) findViewById(R.id.reqularTransfer_sender_msg);
    mFromMessageView.setInputType(InputType.TYPE_NULL); // Disable keyboard
    mFromMessageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The two message fields do not clear errors because hasErrors never sets errors on them.
        mListener.onFromMessageClicked(regularTransfer.getOwnMessage());
        if (mFromMessageView != null) {
          mFromMessageView.setOnClickListener(null);
        }
      }
    });

    // -- Setup to account field
    mToAccountView = (EditText) findViewById(R.id.reqularTransfer_receiver_accountid);
    mToAccountView.setInputType(InputType.TYPE_NULL); // Disable keyboard
    mToAccountView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeError(mToAccountView);
        // Third-party mode opens the third-party account picker; own-account mode opens the
        // own-account picker.
        if (mRegularTransferTo3rdParty) {
          mListener.onTo3rdPartyAccountClicked();
        } else {
          mListener.onToAccountClicked();
        }
        if (mToAccountView != null) {
          mToAccountView.setOnClickListener(null);
        }
      }
    });

    // -- Setup toMessage field
    mToMessageView = (EditText) findViewById(R.id.reqularTransfer_receiver_msg);
    mToMessageView.setInputType(InputType.TYPE_NULL); // Disable keyboard
    mToMessageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onToMessageClicked(regularTransfer.getToMessage());
        if (mToMessageView != null) {
          mToMessageView.setOnClickListener(null);
        }
      }
    });
  }

  /**
   * Sets a text watcher on each view so that any text change enables the save button.
   */
  private void setupTextWatchers() {
    // Each watcher reports back to this fragment as its callback, which leads to
    // onEditTextChanged.
    mFrequencyView.addTextChangedListener(new GenericEditTextWatcher(this, mFrequencyView));
    mFromAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mFromAccountView));
    mAmountView.addTextChangedListener(new GenericEditTextWatcher(this, mAmountView));
    mFromMessageView.addTextChangedListener(new GenericEditTextWatcher(this, mFromMessageView));
    mToAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mToAccountView));
    mToMessageView.addTextChangedListener(new GenericEditTextWatcher(this, mToMessageView));
  }

  /**
   * Any text change in any of the six fields enables save, including changes made by updateView
   * after setup.
   */
  @Override
  public void onEditTextChanged() {
    enableSaveButton();
  }

  /**
   * Creates a new regular transfer agreement in the back-end.
   *
   * @param vo
   *          the data object of the new transfer agreement
   */
  private void createRegularTransfer(final ValueObjectRegularTransfer vo) {
    // Returns at once if the task base class reports a request already in progress; the listener's
    // done() calls stopped() and hides the progress indicator again.
    if (isRunning()) {
      return;
    }

    showProgressIndicator();

    // Success hands the server's status text to the host. Errors fall through to the base
    // listener, because only success and done are overridden here.
    final AbstractTransactionResponseListener responseListener = new AbstractTransactionResponseListener(this,
        OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

      @Override
      public void success(StatusMessage resp) {
        mListener.onRegularTransferCreated(resp.getStatusMsg());
      }

      @Override
      public void done() {
        stopped();
        hideProgressIndicator();
      }
    };

    RegularTransferService.createRegularTransferAgreement(responseListener, vo);
  }

  /**
   * Creates a new regular payment agreement in the back-end.
   * 
   * @param regularTransfer
   *            the data object of the new payment agreement
   */
  private void createRegularPayment(final ValueObjectRegularTransfer regularTransfer) {
    if (isRunning()) {
      return;
    }

    showProgressIndicator();

    // Same flow as createRegularTransfer, but sent through the payment service used for
    // third-party agreements.
    final AbstractTransactionResponseListener responseListener = new AbstractTransactionResponseListener(this,
            OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

      @Override
      public void success(StatusMessage statusMessage) {
        mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
      }

      @Override
      public void error(NetworkError networkError, StatusMessage statusMessage) {
        super.error(networkError, statusMessage);
      }

      @Override
      public void done() {
        stopped();
        hideProgressIndicator();
      }
    };

    RegularPaymentService.createRegularPaymentAgreement(responseListener, regularTransfer);
  }

  /**
   * Updates an existing regular transfer agreement in the back-end
   *
   * @param vo
   *          the data object with the updated values
   */
  private void updateRegularTransfer(final ValueObjectRegularTransfer vo) {
    // The in-progress guard runs before the to account is touched, so a rejected call leaves the
    // object unchanged.
    if (isRunning()) {
      return;
    }

    // Reformat toAccount
    AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
    // Passes the to account, already converted on save, through display formatting and then back
    // through API formatting before sending.
    String accountNo = formatter.formatAccount(vo.getToAccount());
    accountNo = formatter.formatAccountIdForApi(accountNo);
    vo.setToAccount(accountNo);

    showProgressIndicator();

    final AbstractTransactionResponseListener responseListener = new AbstractTransactionResponseListener(this,
        OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

      @Override
      public void success(StatusMessage resp) {
        mListener.onRegularTransferCreated(resp.getStatusMsg());
      }

      @Override
      public void done() {
        stopped();
        hideProgressIndicator();
      }
    };

    RegularTransferService.updateRegularTransferAgreement(responseListener, vo);
  }

  /**
   * Updates an existing regular payment agreement in the back-end
   * 
   * @param vo
   *            the data object with the updated values
   */
  private void updateRegularPayment(final ValueObjectRegularTransfer vo) {
    // Same flow as updateRegularTransfer, sent through the payment service.
    if (isRunning()) {
      return;
    }

    // Reformat toAccount
    AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
    String accountNo = formatter.formatAccount(vo.getToAccount());
    accountNo = formatter.formatAccountIdForApi(accountNo);
    vo.setToAccount(accountNo);

    showProgressIndicator();

    final AbstractTransactionResponseListener responseListener = new AbstractTransactionResponseListener(this,
            OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

      @Override
      public void success(StatusMessage statusMessage) {
        mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
      }

      @Override
      public void done() {
        stopped();
        hideProgressIndicator();
      }
    };

    RegularPaymentService.updateRegularPaymentAgreement(responseListener, vo);
  }

  // ------------------ Helper methods ------------------

  private Calendar getCalendarFromString(String dateString) {
    // Expects year-month-day text. On a parse error it only logs and returns the calendar as
    // created, holding the current time, so the form then shows the current date.
    Calendar cal = Calendar.getInstance();
    try {
      cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dateString));
    } catch (ParseException e) {
      Log.d("Error converting date", e.toString());
    }

    return cal;
  }

  /**
   * A null entity key marks an agreement that has not yet been stored in the back-end.
   */
  protected boolean isNew() {
    return (regularTransfer.getEntityKey() == null);
  }

  /**
   * Always sets the error on the given view but keeps the first error view passed in. For example,
   * if frequency and amount both fail, both show messages and the frequency view stays the one
   * returned.
   */
  protected EditText registerError(int viewID, EditText activeErrorView, int stringID) {
    EditText newErrorView = setErrorOnTextView(viewID, stringID);
    if (activeErrorView == null) {
      activeErrorView = newErrorView;
    }

    return activeErrorView;
  }

  protected EditText setErrorOnTextView(int viewID, int stringID) {
    // Looks the view up under the fragment's root view and focuses each failing field in turn, so
    // the last one ends up focused until showError moves focus to the first.
    EditText errorTextView = (EditText) getView().findViewById(viewID);
    errorTextView.requestFocus();
    errorTextView.setError(getString(stringID));

    return errorTextView;
  }

  /**
   * In touch mode a view not focusable in touch mode cannot take focus, so the flag is turned on
   * only long enough for requestFocus to succeed. It is turned off again so that a later tap goes
   * to the click listener.
   */
  protected void showError(EditText errorView) {
    errorView.setFocusableInTouchMode(true);
    errorView.requestFocus();
    errorView.setFocusableInTouchMode(false);
  }

  /**
   * Clears old errors, then checks frequency, from account, amount and to account in form order.
   * Every failing field gets a message, focus ends on the first one, and the result is true if any
   * rule failed.
   */
  protected boolean hasErrors() {
    removeAllErrors();

    boolean error = false;
    EditText firstErrorView = null;

    // -- Validate frequency and dates

    Frequency frequency = regularTransfer.getFrequency();
    if ((frequency == null) || (regularTransfer.getNextPaymentDate() == null)) {
      error = true;
      firstErrorView = registerError(mFrequencyView.getId(), firstErrorView, R.string.payment_agreements_frequency_error);
    }

    // -- Validate from account fields
    if (TextUtils.isEmpty(regularTransfer.getFromAccount())) {
      error = true;
      firstErrorView = registerError(mFromAccountView.getId(), firstErrorView, R.string.payment_agreements_debitAccountNotDefined_error);
    } else if (isNew()) {
      // Only validate "from" account during creation.
      AccountImpl account = AccountService.getAccountById(regularTransfer.getFromAccount());
      if (account == null) {
        error = true;
        firstErrorView = registerError(mFromAccountView.getId(), firstErrorView, R.string.payment_agreements_debitAccountCantTransferFrom_error);
      }
    }

    // -- Validate amount fields
    if ((regularTransfer.getAmount() == null) || (regularTransfer.getAmount().getValue() <= 0)) {
      error = true;
      firstErrorView = registerError(mAmountView.getId(), firstErrorView, R.string.payment_agreements_amountTooSmall_error);
    }

    // The session handler sets the upper limit. If both amount checks fail, the second setError
    // replaces the too-small message on the same field.
    if (regularTransfer.getAmount() != null) {
      if (!AbstractService.getSessionHandler().validateAmount(regularTransfer.getAmount().getValue())) {
        error = true;
        firstErrorView = registerError(mAmountView.getId(), firstErrorView, R.string.payment_agreements_amountTooBig_error);
      }
    }

    // -- Validate to account fields

    AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
    if (TextUtils.isEmpty(regularTransfer.getToAccount())) {
      error = true;
      firstErrorView = registerError(mToAccountView.getId(), firstErrorView, R.string.payment_agreements_creditAccountNotDefined_error);
    } else if (regularTransfer.getToAccount().length() < formatter.getMinimumAccountNoLength() + formatter.getRegNoLength()) {
      error = true;
      firstErrorView = registerError(mToAccountView.getId(), firstErrorView, R.string.payment_agreements_creditAccountNo_error);
    } else if (regularTransfer.getToAccount().equals(regularTransfer.getFromAccount())) {
      error = true;
      firstErrorView = registerError(mToAccountView.getId(), firstErrorView, R.string.payment_agreements_sameAccount_error);
    }

    if (firstErrorView != null) {
      showError(firstErrorView);
    }

    return error;
  }

  /**
   * Covers only the four validated fields; the message fields never carry errors.
   */
  protected void removeAllErrors() {
    mFrequencyView.setError(null);
    mFromAccountView.setError(null);
    mAmountView.setError(null);
    mToAccountView.setError(null);
    mFrequencyView.clearFocus();
    mFromAccountView.clearFocus();
    mAmountView.clearFocus();
    mToAccountView.clearFocus();
  }

  /**
   * Used by each picker field's click handler so a stale error disappears when the user opens that
   * picker.
   */
  protected void removeError(EditText view) {
    view.setError(null);
    view.clearFocus();
  }
}
