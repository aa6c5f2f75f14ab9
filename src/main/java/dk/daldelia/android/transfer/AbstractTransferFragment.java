/*
 * Shows a bank transfer as a form of tap-only fields, built from a TransferViewModel kept in
 * `transfer`, and sends it either straight to TransferService or into the outbox through
 * OutboxService. Tapping a field hands the model and a wizard Page to the host's TransferCallback.
 * Edited data comes back through onActivityResult or one of the setTransferData overloads, and
 * refreshView then redraws every field from the model. The edit mode is kept in the fragment's own
 * arguments, and updateMode enables or disables the form from it. Server replies that ask about
 * clearing, confirmation or duplicates go to the callback; its answers come back through
 * setClearingType, duplicateConfirmed or duplicateConfirmedPay, which resubmit the same model.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.BankInfo;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.OutboxActionInterface;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;
import dk.daldelia.android.sharedpayment.outbox.TransferCallback;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed on Void and OutboxPaymentDetailsTransfer so that getTaskProvider can fetch an outbox
 * transfer's details. Also implements the outbox actions the host calls: pay, edit, cancel, delete
 * and pay from outbox.
 */
public abstract class AbstractTransferFragment extends TaskManagerFragment<Void, OutboxPaymentDetailsTransfer> implements
	OutboxActionInterface
{

	/**
	 * onActivityResult only takes a new model from a result that carries this request code
	 * together with RESULT_OK.
	 */
	public static final int REQUEST_CODE_TRANSFER = 113;

	/**
	 * Inclusive bounds that hasErrors applies to a non-empty creditor reference: 4 and 35
	 * characters pass, 3 and 36 fail.
	 */
	public static final int MIN_LENGTH_CREDITOR_REFERENCE = 4;

	public static final int MAX_LENGTH_CREDITOR_REFERENCE = 35;

	public static final int MIN_LENGTH_END_TO_END = 0;

	/**
	 * When creditor references are enabled, hasErrors flags an end-to-end reference longer than
	 * this, e.g. one of 36 characters.
	 */
	public static final int MAX_LENGTH_END_TO_END = 35;

	// Saving instance state
	private static final String DATA_TRANSFER = AbstractTransferFragment.class.getName() + ".TransferVO";

	/**
	 * Bundle key for the outbox item. onActivityCreated reads it, and the task provider's loadData
	 * uses the item's entity key.
	 */
	private static final String DATA_OUTBOX_LIST_ITEM = AbstractTransferFragment.class.getName() + ".DATA_OUTBOX_LIST_ITEM";

	/**
	 * Bundle key for the EditMode. It is written into the fragment's own arguments by newArguments
	 * and by setMode, so the mode lives with the arguments and not with the saved state.
	 */
	private static final String DATA_MODE = AbstractTransferFragment.class.getName() + ".Mode";

	// Sender
	protected EditText senderAccountView;

	protected EditText amountView;

	protected EditText dateView;

	private EditText senderMessageView;

	/**
	 * refreshView sets this row's bottom padding to 0 when a valid creditor account is shown and
	 * to 10 when it is not.
	 */
	private View receiverAccountRowView;

	// Receiver
	protected EditText receiverAccountNameView;

	protected EditText receiverAccountNumberView;

	protected EditText receiverRegNoView;

	/**
	 * Holds the separate reg-number and account-number fields. It is visible only when the
	 * creditor id is valid, matches no known account and has no creditor resource name.
	 */
	private View receiverAccountIdContainer;

	private EditText receiverMessageView;

	protected EditText creditorReferenceView;

	protected EditText end2EndView;

	/**
	 * Spins while showCreditorBankName waits for a bank-name lookup; the lookup's done hides it
	 * after both success and error.
	 */
	private ProgressBar receiverAccountProgressBar;

	private TextView bankNameTextView;

	// Data
	protected TransferCallback callback;

	/**
	 * The single model that every field is drawn from and every request is built from.
	 * resetDataSet, setTransferData and onActivityResult replace it as a whole instead of editing
	 * it in place.
	 */
	protected TransferViewModel transfer;

	private OutboxListItem outboxListItem;

	/**
	 * Details last delivered by the task provider; cancel rebuilds the form from them.
	 */
	private OutboxPaymentDetailsTransfer outboxPaymentDetailsAccount;

	/**
	 * setClearingType reads this to decide whether a clearing answer goes back to the outbox or is
	 * sent as a direct transfer.
	 */
	private boolean outbox;

	private EditText clearingView;

	private EditText currencyView;

	/**
	 * Request built by the most recent pay call. It stays null until pay has run, and
	 * duplicateConfirmedPay does nothing while it is null.
	 */
	protected PaymentTransfer mPaymentTransfer;

	// Allow to avoid to make multiple call when not needed
	private String mRegNumber = "";

	/**
	 * Filled by setupEditText; removeAllErrors walks this list to clear error marks and focus.
	 */
	private List<EditText> allEditText = new ArrayList<EditText>();

	/**
	 * Retrieves arguments which are used when creating a new message.
	 */
	public static Bundle newArguments()
	{
		// Arguments for a new transfer. The default payment account, when one exists, becomes the
		// debtor; otherwise an empty model is stored.
		Bundle args = new Bundle();
		final String defaultaAccountId = AccountService.getDefaultPaymentAccountId();
		if (defaultaAccountId != null)
		{
			final TransferViewModel transferViewModel = new TransferViewModel();
			final PaymentResourceAccount debtor = new PaymentResourceAccount();

			debtor.setId(defaultaAccountId);
			debtor.setAccount(AccountService.getAccountById(defaultaAccountId));
			transferViewModel.setDebtorResource(debtor);
			args.putSerializable(DATA_TRANSFER, transferViewModel);
		}
		else
		{
			args.putSerializable(DATA_TRANSFER, new TransferViewModel());
		}
		// Every set of new-transfer arguments starts in New mode, which updateMode turns into an
		// enabled form.
		args.putSerializable(DATA_MODE, EditMode.New);

		return args;
	}

	/**
	 * Retrieves arguments which are used when creating a new message.
	 */
	public static Bundle newArguments(AccountImpl accountListItem)
	{
		Bundle args = new Bundle();
		final TransferViewModel transferViewModel = new TransferViewModel();
		final PaymentResourceAccount debtor = new PaymentResourceAccount();

		// The given account becomes the debtor, with its id taken from the account itself.
		debtor.setId(accountListItem.getId());
		debtor.setAccount(accountListItem);
		transferViewModel.setDebtorResource(debtor);
		final CurrencyType currencyType = accountListItem != null ? accountListItem.getCurrency() : MobilebankConfiguration.getInstance()
			.getCurrency();
		// The amount starts at 0 in the currency chosen above, so the amount field first shows
		// zero in the debtor account's currency.
		transferViewModel.setAmount(new Amount(0, currencyType));

		args.putSerializable(DATA_TRANSFER, transferViewModel);
		args.putSerializable(DATA_MODE, EditMode.New);

		return args;
	}

	/**
	 * Retrieves arguments which are used when showing an outbox item read-only.
	 */
	public static Bundle newArguments(OutboxListItem outboxListItem)
	{
		// No model is stored here. onActivityCreated therefore leaves `transfer` null, and the
		// details are filled in later by the task provider's dataLoaded.
		Bundle args = new Bundle();
		args.putSerializable(DATA_OUTBOX_LIST_ITEM, outboxListItem);
		args.putSerializable(DATA_MODE, EditMode.ReadOnly);

		return args;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host activity must implement TransferCallback, or this cast throws
		// ClassCastException. Click handling and every response listener report through this
		// field.
		callback = (TransferCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.transfer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Each field's tag is the wizard Page that ClickListener opens. The three receiver fields
		// all open RECEIVER_ACCOUNT.
		senderAccountView = setupEditText(R.id.transfer_sender_accountid, Page.SENDER_ACCOUNT);
		amountView = setupEditText(R.id.transfer_amount, Page.AMOUNT);
		dateView = setupEditText(R.id.transfer_date, Page.TRANSFER_DATE);
		senderMessageView = setupEditText(R.id.transfer_sender_msg, Page.SENDER_MESSAGE);

		receiverAccountNameView = setupEditText(R.id.transfer_receiver_accountid, Page.RECEIVER_ACCOUNT);
		receiverRegNoView = setupEditText(R.id.transfer_receiver_req_number, Page.RECEIVER_ACCOUNT);
		receiverAccountNumberView = setupEditText(R.id.transfer_receiver_account_number, Page.RECEIVER_ACCOUNT);
		receiverAccountIdContainer = getView().findViewById(R.id.transfer_receiver_account_layout);
		receiverMessageView = setupEditText(R.id.transfer_receiver_msg, Page.RECEIVER_MESSAGE);

		creditorReferenceView = setupEditText(R.id.transfer_creditor_reference, Page.CREDITOR_REFERENCE);
		end2EndView = setupEditText(R.id.transfer_end_to_end, Page.END_TO_END);

		currencyView = setupEditText(R.id.transfer_currency, Page.CURRENCY);
		clearingView = setupEditText(R.id.transfer_clearing, Page.CLEARING);

		receiverAccountRowView = findViewById(R.id.transfer_receiver_account_row);

		receiverAccountProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleBankName);
		bankNameTextView = (TextView) findViewById(R.id.transfer_receiver_account_bank_text);

		// Keeps the real saved state, because savedInstanceState is reassigned to the arguments
		// just below.
		final Bundle savedState = savedInstanceState;
		if (getArguments() != null)
		{
			savedInstanceState = getArguments();
		}
		// A transfer written in onSaveInstanceState takes precedence over the arguments.
		if (this.transfer == null && savedState != null && savedState.getSerializable(DATA_TRANSFER) != null)
		{
			this.transfer = (TransferViewModel) savedState.getSerializable(DATA_TRANSFER);
		}
		else if (this.transfer == null && savedInstanceState != null)
		{
			// Takes the model from the arguments. Outbox arguments have no DATA_TRANSFER entry, so
			// `transfer` stays null here and the branch below is skipped.
			this.transfer = (TransferViewModel) savedInstanceState.getSerializable(DATA_TRANSFER);
		}
		else if (this.transfer == null)
		{
			this.transfer = new TransferViewModel();
		}

		// Read from the arguments whenever they exist; for new-transfer arguments the value is
		// null.
		this.outboxListItem = (OutboxListItem) savedInstanceState.getSerializable(DATA_OUTBOX_LIST_ITEM);

		// refreshView returns at once while `transfer` is null, which is the case for outbox items
		// that have not loaded yet.
		refreshView();
		updateMode();

		// Runs last so that, when the preference is off, it clears any references that refreshView
		// has just written into the fields.
		adjustCreditorReference();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Drops error marks left by an earlier hasErrors whenever the fragment comes back to the
		// foreground.
		removeAllErrors();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only the model is saved here. The mode and the outbox item stay in the arguments bundle.
		outState.putSerializable(DATA_TRANSFER, this.transfer);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// When the page becomes visible and the host holds details for this model's entity key,
		// the form is rebuilt from those details; getDetails is called twice in the process.
		if (isVisibleToUser && this.transfer != null && callback != null && callback.getDetails(transfer.getEntityKey()) != null)
		{
			setTransferData(callback.getDetails(transfer.getEntityKey()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_TRANSFER && resultCode == Activity.RESULT_OK)
		{
			// Only the model is replaced and redrawn; the current mode is kept.
			this.transfer = (TransferViewModel) AbstractWizardFormActivity.parseTransfer(data);
			refreshView();
		}
	}

	@Override
	public void pay()
	{
		// The currency step is skipped whenever the currency fragment is disabled in the transfer
		// configuration.
		pay(!TransferConfigurationProvider.getTransferConfiguration().enableCurrencyFragment());
	}

	public void pay(final boolean skipCurrency)
	{
		if (this.transfer != null)
		{
			// default clearing choice
			if (this.transfer.getClearingChoice() == null)
			{
				// Unknown is used here as the fallback. refreshView instead sets Standard when the
				// currency fragment is enabled, so this line only applies when the choice is still
				// null.
				this.transfer.setClearingChoice(ClearingChoice.Unknown);
			}
			// Stored so that duplicateConfirmedPay can resend this same request without converting
			// the model again.
			mPaymentTransfer = ObjectMapper.convertToPaymentTransfer(this.transfer, skipCurrency);
			doTransfer(mPaymentTransfer);
		}
	}

	public void duplicateConfirmedPay()
	{
		if (mPaymentTransfer != null)
		{
			this.transfer.setDuplicateConfirmed(true);

			//Update Already generated object to update the duplicate confirmation flag
			mPaymentTransfer.setPaymentDate(this.transfer.getPaymentDate());
			// Only the date, the clearing choice and the duplicate flag are copied from the model
			// into the stored request. Every other field goes out as it was converted in pay.
			mPaymentTransfer.setClearingChoice(this.transfer.getClearingChoice());
			mPaymentTransfer.setDuplicateConfirmed(this.transfer.isDuplicateConfirmed());

			doTransfer(mPaymentTransfer);
		}
	}

	@Override
	public void duplicateConfirmed()
	{
		// Outbox path for a duplicate: the model itself now carries the confirmation, and the
		// conversion in processOutboxRequest picks it up.
		this.transfer.setDuplicateConfirmed(true);
		startAddToOutbox();
	}

	@Override
	public void duplicateConfirmationCancelled()
	{
		if (this.transfer != null)
		{
			this.transfer.setDuplicateConfirmed(false);
		}
	}

	// Outbox
	@Override
	public void startAddToOutbox()
	{
		if (this.transfer != null)
		{
			addToOutbox(R.id.action_outbox);
		}
	}

	protected void addToOutbox(final int succesId)
	{
		// Nothing happens, and no error is shown, when the debtor id matches no known account or
		// when a request is already running.
		final AccountImpl account = AccountService.getAccountById(this.transfer.getDebtorResource().getId());

		if (!isRunning() && account != null)
		{
			// Marks the fragment busy so that a second tap cannot send the entry twice. The
			// listener's done calls stopped.
			running();
			// Disable the ui
			setMode(EditMode.ReadOnly);

			processOutboxRequest(transfer);
		}
	}

	protected void processOutboxRequest(final TransferViewModel transfer)
	{
		// Reports success to the host, sends server questions back to the host, and re-enables the
		// form after a network error. done always returns the mode to New.
		AbstractResponseListener<Void> listener = new AbstractResponseListener<Void>(AbstractTransferFragment.this)
		{
			@Override
			public void success(Void response)
			{
				setMode(EditMode.New);
				callback.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label);

			}

			@Override
			public void apiException(RestApiException restApiException)
			{
				SharedPaymentApiExceptionWrapper apiExceptionWrapper = new SharedPaymentApiExceptionWrapper(restApiException);
				switch (apiExceptionWrapper.getApiExceptionType())
				{
					case CHOOSE_CLEARING_STANDARD_INTRADAY:
					case CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS:
					case CHOOSE_CLEARING_STANDARD_STRAKS:
					{
						// The host asks the user which clearing to use; the answer returns through
						// setClearingType, which resubmits.
						callback.clearingQuestionCalled(apiExceptionWrapper.getApiExceptionType());
						break;
					}
					case TRANSFER_CONFIRMATION_NEEDED:
					{
						callback.transferConfirmationNeeded(restApiException.getExceptionText());
						break;
					}
					case DUPLICATE_CONFIRMATION_NEEDED:
						// true marks the outbox path; the direct path in doTransfer passes false.
						callback.duplicateConfirmationNeeded(apiExceptionWrapper.getSharedPaymentExceptionMessage(), true);
						break;
					default:
						// Any other server error gets the listener's default handling.
						super.apiException(restApiException);
						break;
				}
			}

			@Override
			public void error(NetworkError error, Void response)
			{
				super.error(error, response);
				// Enable the ui for the user to change the data
				enableForm(getView(), true);
				callback.onFailed();
			}

			@Override
			public void done()
			{
				setMode(EditMode.New);
				stopped();
			}
		};
		// A model with no entity key becomes a new outbox entry; one with a key updates the
		// existing entry.
		if (transfer.getEntityKey() == null)
		{
			OutboxService.createTransfer(ObjectMapper.convertToOutboxPaymentTransfer(transfer), listener);
		}
		else
		{
			OutboxService.updateExistingTransfer(ObjectMapper.convertObject(transfer), listener);
		}
	}

	/**
	 * Sets up a non-editable field that opens the matching wizard page when clicked.
	 */
	private EditText setupEditText(final int id, final Page page)
	{
		final EditText sender = (EditText) getView().findViewById(id);
		// TYPE_NULL blocks typing into the field, so a tap only opens the wizard through the click
		// listener.
		sender.setInputType(InputType.TYPE_NULL);

		sender.setOnClickListener(new ClickListener());
		sender.setTag(page);
		allEditText.add(sender);
		return sender;
	}

	/**
	 * Checks that user is not specifying too low amount to transfer and if registration number is specified in case receiver account number is only
	 * node specified. Also the payment date is checked to be a valid bank day.
	 */
	@Override
	public boolean hasErrors()
	{
		// Runs every check instead of stopping at the first failure. Each failing field is marked,
		// and firstView keeps the first one for focus; for example, an empty debtor and a zero
		// amount mark both fields, and focus goes to the sender account.
		removeAllErrors();
		boolean result = false;

		EditText firstView = null;

		// An empty debtor id is reported only in New mode. In every other case the id must match a
		// known account, and an empty id in other modes falls into that check.
		if (getMode() == EditMode.New && TextUtils.isEmpty(transfer.getDebtorResource().getId()))
		{
			result = true;
			firstView = registerError(senderAccountView.getId(), null, R.string.transfer_debitAccountNotDefined_error);
		}
		else
		{
			// Check that the transfer is debiting a valid account
			if (AccountService.getAccountById(transfer.getDebtorResource().getId()) == null)
			{
				result = true;
				firstView = registerError(senderAccountView.getId(), null, R.string.transfer_debitAccountCantTransferFrom_error);
			}
		}
		// Check amount transfer
		if (transfer.getAmount().getValue() <= 0L)
		{
			result = true;
			// Zero and negative amounts both fail, e.g. 0.
			firstView = registerError(amountView.getId(), firstView, R.string.transfer_amountTooSmall_error);
		}

		// Check amount transfer does not exceed the maximum value
		if (!AbstractService.getSessionHandler().validateAmount(transfer.getAmount().getValue()))
		{
			result = true;
			// The upper limit comes from the session handler and is checked separately from the
			// lower one.
			firstView = registerError(amountView.getId(), firstView, R.string.transfer_amountTooBig_error);
		}

		// Check date transfer
		if (transfer.getPaymentDate() != null && !BankDayService.getBankDaysHandler().isValid(transfer.getPaymentDate()))
		{
			// A null payment date skips the bank-day check.
			result = true;
			firstView = registerError(dateView.getId(), firstView, R.string.transfer_nonBankDay_error);
		}

		// Check account transfer
		final AccountIdFormatter accountIdFormatter = getBankConfiguration().getAccountIdFormatter();

		// The creditor account is checked only in New mode, and at most one of its three errors is
		// reported.
		if (getMode() == EditMode.New)
		{
			if (TextUtils.isEmpty(transfer.getCreditorResource().getId()))
			{
				result = true;
				firstView = registerError(receiverAccountNameView.getId(), firstView, R.string.transfer_creditAccountNotDefined_error);
			}
			else if (transfer.getCreditorResource().getId().length() < (accountIdFormatter.getMinimumAccountNoLength() + accountIdFormatter
				.getRegNoLength()))
			{
				// The id must be at least the reg-number length plus the minimum account-number
				// length. For example, with a reg length of 4 and a minimum of 6, an 8-character
				// id fails and marks the account-number field, because it is longer than 4, while
				// a 3-character id marks the reg-number field.
				result = true;
				int errorFocus = transfer.getCreditorResource().getId().length() > accountIdFormatter.getRegNoLength() ? receiverAccountNumberView.getId()
					: receiverRegNoView.getId();
				firstView = registerError(errorFocus, firstView, R.string.transfer_creditAccountNo_error);
			}
			else if (transfer.getCreditorResource().getId().equals(transfer.getDebtorResource().getId()))
			{
				result = true;
				firstView = registerError(receiverAccountNameView.getId(), firstView, R.string.transfer_sameAccount_error);
			}
		}

		// Check creditor and end-to-end references
		if (creditorReferenceEnabled())
		{
			// An empty creditor reference passes. A non-empty one must be 4 to 35 characters long.
			final String creditorReference = this.transfer.getCreditorResource().getCreditorReference();
			if (!TextUtils.isEmpty(creditorReference)
				&& (creditorReference.length() < MIN_LENGTH_CREDITOR_REFERENCE || creditorReference.length() > MAX_LENGTH_CREDITOR_REFERENCE))
			{
				result = true;
				firstView = registerError(creditorReferenceView.getId(), firstView, R.string.transfer_creditorReference_error);
			}

			final String endToEndReference = transfer.getCreditorResource().getEndToEndReference();
			// Only the upper bound is checked, so any non-empty reference of up to 35 characters
			// passes.
			if (!TextUtils.isEmpty(endToEndReference) && endToEndReference.length() > MAX_LENGTH_END_TO_END)
			{
				result = true;
				firstView = registerError(end2EndView.getId(), firstView, R.string.transfer_endToEndReference_error);
			}
		}

		// focus on first error
		if (firstView != null)
		{
			// setErrorOnTextView has already focused each field it marked, in turn; this moves
			// focus back to the first one.
			showError(firstView);
		}

		return result;
	}

	protected EditText registerError(final int focusId, EditText firstView, final int resourceId)
	{
		// Marks the view but returns the earlier firstView if one exists, so the first error keeps
		// priority.
		EditText view = setErrorOnTextView(focusId, resourceId);
		if (firstView == null)
		{
			firstView = view;
		}
		return firstView;
	}

	/**
	 * Sets a specific error on a specific edit text view.
	 *
	 * @param textViewId
	 *        The text view to set the error on.
	 * @param resourceStringId
	 *        The resource string id for the error to set.
	 */
	private EditText setErrorOnTextView(final int textViewId, final int resourceStringId)
	{
		// The view is looked up by id in the fragment's own layout; its error text comes from a
		// string resource.
		EditText errorView = (EditText) getView().findViewById(textViewId);
		errorView.requestFocus();
		errorView.setError(getString(resourceStringId));
		return errorView;
	}

	protected void showError(final EditText view)
	{
		// Touch-mode focus is switched on only around requestFocus. The field takes focus now, yet
		// a later tap still reaches the click listener instead of only focusing the field.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setFocusableInTouchMode(false);
	}

	/**
	 * Removed all displayed error messages.
	 */
	protected void removeAllErrors()
	{
		for (EditText editText : allEditText)
		{
			// Clears the error text and drops focus on each registered field.
			editText.setError(null);
			if (editText.hasFocus())
			{
				editText.clearFocus();
			}
		}
	}

	// Refresh methods
	/**
	 * Refreshes the view with the full set of data found in the transfer model.
	 */
	private void refreshView()
	{
		if (this.transfer == null)
		{
			return;
		}
		// The debtor account's currency is used for the amount; the application currency is the
		// fallback when the account is unknown.
		senderAccountView.setText(AccountFormatter.getAccountText(transfer.getDebtorResource().getId()));
		Account account = AccountService.getAccountById(transfer.getDebtorResource().getId());
		final CurrencyType currencyType = account != null ? account.getCurrency() : MobilebankConfiguration.getInstance().getCurrency();

		// A null amount is shown as 0 in that currency.
		amountView.setText(getBankConfiguration().formatAmount(
			new Amount(transfer.getAmount() != null ? transfer.getAmount().getValue() : 0, currencyType), false));

		dateView.setText(getBankConfiguration().formatDate(transfer.getTransferDate()));

		senderMessageView.setText(transfer.getDebtorResource().getMessage());
		receiverMessageView.setText(transfer.getCreditorResource().getMessage());
		// The receiver is drawn in detail only for a non-empty id that the bank's formatter
		// accepts; anything else clears the name field.
		if (!TextUtils.isEmpty(transfer.getCreditorResource().getId())
			&& getBankConfiguration().getAccountIdFormatter().isValid(transfer.getCreditorResource().getId()))
		{
			final Account receiverAccount = AccountService.getAccountById(transfer.getCreditorResource().getId());
			// The split reg/account fields and the name field exclude each other. A known account
			// or a named creditor shows the name field; an unknown id with no name shows the split
			// fields.
			receiverAccountIdContainer
				.setVisibility(receiverAccount == null && TextUtils.isEmpty(transfer.getCreditorResourceName()) ? View.VISIBLE : View.GONE);
			receiverAccountNameView.setVisibility(receiverAccount != null || !TextUtils.isEmpty(transfer.getCreditorResourceName()) ? View.VISIBLE
				: View.GONE);
			// Shows the creditor name when there is one, otherwise the formatted creditor id.
			receiverAccountNameView.setText(TextUtils.isEmpty(transfer.getCreditorName()) ? AccountFormatter.getAccountText(transfer
				.getCreditorResource().getId())
				: transfer.getCreditorName());
			receiverRegNoView.setText(getBankConfiguration().getAccountIdFormatter().getRegNumber(transfer.getCreditorResource().getId()));
			receiverAccountNumberView.setText(getBankConfiguration().getAccountIdFormatter().getAccountNumber(transfer.getCreditorResource().getId()));

			receiverAccountRowView.setPadding(receiverAccountRowView.getPaddingLeft(), receiverAccountRowView.getPaddingTop(),
				receiverAccountRowView.getPaddingRight(), 0);

			// Starts a bank-name lookup for the reg-number part; showCreditorBankName skips it
			// when the reg number has not changed.
			showCreditorBankName(getBankConfiguration().getAccountIdFormatter().getRegNumber(transfer.getCreditorResource().getId()));
		}
		else
		{
			receiverAccountIdContainer.setVisibility(View.GONE);
			receiverAccountNameView.setVisibility(View.VISIBLE);
			receiverAccountNameView.setText(null);

			receiverAccountRowView.setPadding(receiverAccountRowView.getPaddingLeft(), receiverAccountRowView.getPaddingTop(),
				receiverAccountRowView.getPaddingRight(), 10);
		}

		creditorReferenceView.setText(transfer.getCreditorResource().getCreditorReference());
		end2EndView.setText(transfer.getCreditorResource().getEndToEndReference());

		// With the currency fragment enabled, a null or Unknown choice is replaced by Standard on
		// the model itself. Drawing the view therefore changes the data that pay later sends.
		if (TransferConfigurationProvider.getTransferConfiguration().enableCurrencyFragment() && (transfer.getClearingChoice() == null || transfer
			.getClearingChoice() == ClearingChoice.Unknown))
		{
			// default clearing choice
			transfer.setClearingChoice(ClearingChoice.Standard);
		}

		//This should be currency for Sender account
		currencyView.setText(transfer.getAmount().getCurrency().toString());
		// An Unknown or null choice leaves the clearing field's current text in place.
		if (transfer.getClearingChoice() != null && transfer.getClearingChoice() != ClearingChoice.Unknown)
		{
			clearingView.setText(transfer.getClearingChoice().getTitleId());
		}
	}

	private void showCreditorBankName(final String regNumber)
	{
		if (TextUtils.isEmpty(regNumber))
		{
			return;
		}

		// The lookup runs only when the reg number differs from mRegNumber. mRegNumber starts
		// empty and empty values return above, so the first non-empty reg number always triggers a
		// lookup.
		if (!mRegNumber.equals(regNumber))
		{
			mRegNumber = regNumber;

			receiverAccountProgressBar.setVisibility(View.VISIBLE);
			// The old bank name is hidden and cleared while a new lookup runs.
			bankNameTextView.setVisibility(View.INVISIBLE);
			bankNameTextView.setText("");

			AccountService.getBankName(new AbstractResponseListener<BankInfo>(this)
			{
				@Override
				public void success(BankInfo response)
				{
					bankNameTextView.setText(response.getName());
					bankNameTextView.setVisibility(View.VISIBLE);
				}

				@Override
				public void error(NetworkError networkError, BankInfo response)
				{
					// On failure the network error's message is shown where the bank name would
					// be.
					bankNameTextView.setText(networkError.getMessage());
					bankNameTextView.setVisibility(View.VISIBLE);
				}

				@Override
				public void done()
				{
					receiverAccountProgressBar.setVisibility(View.GONE);
				}
			}, regNumber);
		}
	}

	public void resetDataSet()
	{
		// Builds an empty model with new debtor and creditor resources, an amount of 0 and no
		// payment date.
		this.transfer = new TransferViewModel();
		this.transfer.setDebtorResource(new PaymentResourceAccount());
		this.transfer.setCreditorResource(new PaymentResourceCreditorAccount());
		this.transfer.setAmount(new Amount(0));
		this.transfer.setPaymentDate(null);

		// The mode is applied first, then the fields are redrawn, and then an accounts request
		// starts.
		updateMode();
		refreshView();

		getAccounts();
	}

	public void setTransferData(PaymentTransfer paymentTransfer)
	{
		// resetDataSet is still called here, so its accounts request runs even though the model is
		// replaced on the next line.
		resetDataSet();
		this.transfer = TransferViewModel.getTransferViewModel(paymentTransfer);
		removeAllErrors();
		refreshView();
	}

	public void setTransferData(OutboxPaymentDetailsTransfer outboxAccountListItem)
	{
		if (outboxAccountListItem == null)
		{
			return;
		}
		resetDataSet();
		// The model is built from the outbox details. toggleShowCreditorReference then shows the
		// reference fields only if a reference is present.
		this.transfer = TransferViewModel.getTransferViewModel(outboxAccountListItem);

		removeAllErrors();
		refreshView();
		toggleShowCreditorReference();
	}

	public void setTransferData(CreditorPayment<PaymentResourceCreditorAccount> payment)
	{
		if (payment == null)
		{
			return;
		}

		resetDataSet();

		// Copies only the amount, the resources and the creditor name onto the freshly reset
		// model; the date and the clearing choice stay as resetDataSet left them.
		transfer.setAmount(payment.getAmount());
		transfer.setDebtorResource(payment.getDebtorResource());
		transfer.setCreditorResource(payment.getCreditorResource());
		transfer.setCreditorName(payment.getCreditorName());

		removeAllErrors();
		refreshView();
	}

	protected EditMode getMode()
	{
		// The mode comes from the arguments bundle, which setMode writes back to.
		return (EditMode) getArguments().getSerializable(DATA_MODE);
	}

	protected void setMode(EditMode mode)
	{
		getArguments().putSerializable(DATA_MODE, mode);
		updateMode();
	}

	private void updateMode()
	{
		// Only ReadOnly disables the form; New and Edit both enable it.
		switch (getMode())
		{
			case ReadOnly:
				enableForm(getView(), false);
				break;
			case New:
				enableForm(getView(), true);
				break;
			case Edit:
				enableForm(getView(), true);
				break;
		}
	}

	@Override
	public void edit()
	{
		setMode(EditMode.Edit);
	}

	@Override
	public void cancel()
	{
		// Restores the form from the last loaded outbox details. When none have loaded,
		// setTransferData returns at once and only the mode changes.
		setTransferData(this.outboxPaymentDetailsAccount);
		readonly();
	}

	public void readonly()
	{
		setMode(EditMode.ReadOnly);
	}

	protected void setClearingType(final ClearingChoice choice)
	{
		this.transfer.setClearingChoice(choice);
		// The clearing answer resubmits the same model through whichever path asked the question,
		// as chosen by the outbox flag.
		if (isOutbox())
		{
			addToOutbox(R.id.action_outbox);
		}
		else
		{
			doTransfer(ObjectMapper.convertToPaymentTransfer(this.transfer, false));
		}
	}

	protected TransferCallback getCallback()
	{
		return callback;
	}

	private void getAccounts()
	{
		// Skipped while another request runs, and the response itself is not used here. The call
		// only drives the progress indicator and the running state.
		if (isRunning())
		{
			return;
		}
		showProgressIndicator();
		running();

		AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this)
		{
			@Override
			public void success(AccountsResponse response)
			{
			}

			@Override
			public void done()
			{
				super.done();
				stopped();
				hideProgressIndicator();
			}
		});
	}

	@Override
	public void deleteFromOutbox()
	{
		if (isRunning())
		{
			return;
		}
		showProgressIndicator();

		running();

		// Deletes just this model's entity key and tells the host when that succeeds.
		OutboxService.deletePayments(new Object[] { this.transfer.getEntityKey() }, new AbstractResponseListener<Void>(this)
		{
			@Override
			public void success(Void response)
			{
				callback.onDeletionFromOutboxSucceeded();
			}

			@Override
			public void done()
			{
				super.done();
				stopped();
				hideProgressIndicator();
			}
		});
	}

	@Override
	public void payFromOutbox()
	{
		if (isRunning())
		{
			return;
		}
		showProgressIndicator();
		running();

		AbstractTransactionResponseListener listener = new AbstractTransactionResponseListener(AbstractTransferFragment.this)
		{
			@Override
			public void success(StatusMessage response)
			{
				callback.onPaymentOrTransferFromOutboxSucceeded();
			}

			@Override
			public void done()
			{
				super.done();
				stopped();
				hideProgressIndicator();

			}
		};

		// Pays just this model's entity key from the outbox. done clears the running state and
		// hides the progress indicator.
		OutboxService.payPayments(new Object[] { this.transfer.getEntityKey() }, listener);
	}

	// Uses the prefs directly to determine current status
	protected boolean creditorReferenceEnabled()
	{
		// Reads the useCreditorReference preference on each call, returning false when it is
		// unset.
		return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false);
	}

	void adjustCreditorReference()
	{
		if (this.transfer == null)
		{
			return;
		}
		final boolean creditorReferenceEnabled = creditorReferenceEnabled();
		if (!creditorReferenceEnabled)
		{
			// When the preference is off, both references are erased from the model and from the
			// fields, so hasErrors and later requests never see them.
			this.transfer.getCreditorResource().setCreditorReference(null);
			this.transfer.getCreditorResource().setEndToEndReference(null);
			creditorReferenceView.setText("");
			end2EndView.setText("");
		}
		final View root = getView();

		final View creditorView = root.findViewById(R.id.transfer_creditor_reference_layout);

		if (creditorView != null)
		{
			creditorView.setVisibility(creditorReferenceEnabled ? View.VISIBLE : View.GONE);
		}

		// This local shadows the end2EndView field; it is the layout that holds the field, not the
		// field itself.
		final View end2EndView = root.findViewById(R.id.transfer_end_to_end_layout);

		if (end2EndView != null)
		{
			end2EndView.setVisibility(!creditorReferenceEnabled ? View.GONE : View.VISIBLE);
		}
	}

	void toggleShowCreditorReference()
	{
		if (this.transfer == null)
		{
			return;
		}
		// The creditor reference alone decides the visibility of both layouts, including the
		// end-to-end one.
		final boolean visible = !TextUtils.isEmpty(this.transfer.getCreditorReference());
		final View root = getView();

		final View creditorView = root.findViewById(R.id.transfer_creditor_reference_layout);

		if (creditorView != null)
		{
			creditorView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		final View end2EndView = root.findViewById(R.id.transfer_end_to_end_layout);

		if (end2EndView != null)
		{
			end2EndView.setVisibility(!visible ? View.GONE : View.VISIBLE);
		}
	}

	Payment<PaymentResourceCreditorAccount> getTransferObject()
	{
		return this.transfer;
	}

	@Override
	protected TaskProvider<Void, OutboxPaymentDetailsTransfer> getTaskProvider()
	{
		// loadData reads outboxListItem, so this provider only works with arguments built from an
		// OutboxListItem.
		return new TaskProvider<Void, OutboxPaymentDetailsTransfer>()
		{
			@Override
			public AbstractAsync.AsyncTaskWrapper<Void, OutboxPaymentDetailsTransfer> loadData(
				AbstractResponseListener<OutboxPaymentDetailsTransfer> listener)
			{
				return OutboxService.getUnsignedTransfer(
						outboxListItem.getOutboxPayment().getEntityKey(), listener
				);
			}

			@Override
			public void dataLoaded(OutboxPaymentDetailsTransfer object)
			{
				outboxPaymentDetailsAccount = object == null ? null : object;
				// Stores the details for cancel and redraws the form from them; null details leave
				// the form unchanged.
				setTransferData(outboxPaymentDetailsAccount);
			}
		};
	}

	@Override
	protected boolean isLoaded()
	{
		// Reports loaded as soon as any model exists, including one from new-transfer arguments or
		// saved state.
		return this.transfer != null;
	}

	protected void onPaymentDone(final StatusMessage response)
	{
		// A toast is shown only for a null status message; a non-null message shows no toast here.
		if (response == null)
		{
			// Express clearing gets its own success text; every other choice gets the general one.
			if (transfer.getClearingChoice() == ClearingChoice.Express)
			{
				DefaultToast.createText(getMobilbankApplication(), getResources().getString(R.string.transfer_straksclearing_success_label),
					Toast.LENGTH_LONG).show();
			}
			else
			{
				DefaultToast.createText(getMobilbankApplication(), R.string.transfer_success_label, Toast.LENGTH_LONG).show();
			}
		}

		// Clears the form for the next transfer before the host is told that the payment went
		// through.
		resetDataSet();
		callback.onPaymentOrTransferFromOutboxSucceeded();
	}

	public boolean isOutbox()
	{
		return outbox;
	}

	public void setOutbox(boolean outbox)
	{
		this.outbox = outbox;
	}

	protected void doTransfer(final PaymentTransfer transfer)
	{
		// The form stays disabled while the request runs. success and done both set the mode back
		// to New.
		setMode(EditMode.ReadOnly);

		TransferService.doTransfer(new AbstractTransactionResponseListener(AbstractTransferFragment.this)
		{
			@Override
			public void success(StatusMessage response)
			{
				setMode(EditMode.New);
				onPaymentDone(response);
			}

			@Override
			public void apiException(RestApiException restApiException)
			{
				SharedPaymentApiExceptionWrapper apiExceptionWrapper = new SharedPaymentApiExceptionWrapper(restApiException);

				switch (apiExceptionWrapper.getApiExceptionType())
				{
					case CHOOSE_CLEARING_STANDARD_INTRADAY:
					case CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS:
					case CHOOSE_CLEARING_STANDARD_STRAKS:
					{
						callback.clearingQuestionCalled(apiExceptionWrapper.getApiExceptionType());
						break;
					}
					case TRANSFER_CONFIRMATION_NEEDED:
					{
						callback.transferConfirmationNeeded(restApiException.getExceptionText());
						break;
					}
					case DUPLICATE_CONFIRMATION_NEEDED:
						// false marks the direct path, in contrast to the outbox path's true.
						callback.duplicateConfirmationNeeded(apiExceptionWrapper.getSharedPaymentExceptionMessage(), false);
						break;
					default:
						super.apiException(restApiException);
						break;
				}
			}

			@Override
			public void error(NetworkError error, StatusMessage response)
			{
				super.error(error, response);
				// After the default network-error handling, the host is told that the transfer
				// failed.
				callback.onFailed();
			}

			@Override
			public void done()
			{
				super.done();
				setMode(EditMode.New);
			}
		}, transfer);
	}

	@Override
	public boolean getInvoice()
	{
		// A transfer is never an invoice, so this always returns false.
		return false;
	}

	/**
	 * Shared by every field that setupEditText creates; it tells the fields apart by their Page
	 * tag.
	 */
	private class ClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			final EditText view = (EditText) v;

			// On a field with an error that does not have focus, the first tap only focuses it so
			// the error shows; a later tap opens the wizard. A missing tag falls back to
			// SENDER_ACCOUNT.
			if (view.getError() != null && getActivity().getCurrentFocus() != view)
			{
				showError(view);
			}
			else
			{
				callback.onEditTransfer(transfer, (Page) (v.getTag() instanceof Page ? v.getTag() : Page.SENDER_ACCOUNT));
			}
		}
	}

}
