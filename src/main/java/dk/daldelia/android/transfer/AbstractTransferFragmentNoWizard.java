/*
 * Runs a single-screen bank transfer form. The form fills a TransferViewModel from arguments or
 * saved state, copies it into the input fields, checks it, and sends it either straight through
 * TransferService or into the outbox through OutboxService. Free-text fields write back into the
 * view model through TextWatchers. Picker-style fields (accounts, amount, currency, clearing) hand
 * off to the host activity, which pushes results back through setters such as setFromAccount,
 * setAmount or setTransferData, followed by refreshView. The edit mode lives in the fragment
 * arguments; addToOutbox and doTransfer switch it to ReadOnly while a request is pending and back
 * to New afterwards. Server replies that need a user decision are routed to the host, which
 * resumes through setClearingType, duplicateConfirmed or duplicateConfirmedPay.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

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
import dk.daldelia.android.account.model.CreditorEntityRequest;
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
import dk.daldelia.android.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;

public abstract class AbstractTransferFragmentNoWizard extends
		TaskManagerFragment<Void, OutboxPaymentDetailsTransfer> implements
		OutboxActionInterface, DatePickerDialog.OnDateSetListener {

	/**
	 * Bundle keys carry the class name as a prefix, so they cannot collide with keys other
	 * components put into the same arguments or saved-state bundle.
	 */
	private final static String DATA_TRANSFER = AbstractTransferFragmentNoWizard.class
			.getName() + ".TransferVO";
	private static final String DATA_OUTBOX_LIST_ITEM = AbstractTransferFragmentNoWizard.class
			.getName() + ".DATA_OUTBOX_LIST_ITEM";
	private final static String DATA_MODE = AbstractTransferFragmentNoWizard.class
			.getName() + ".Mode";

	private static final String DATE_DIALOG_TAG = AbstractTransferFragmentNoWizard.class
			.getName() + ".DATE_TAG";

	/**
	 * The view model that every field reads from and writes to. It stays null for an outbox item
	 * until the task provider delivers data, and isLoaded relies on that.
	 */
	protected TransferViewModel transfer;

	protected EditText amountView;
	protected TransferCallback callback;
	protected Callback mListener;
	private EditText senderMessageView;
	protected EditText end2EndView;
	/**
	 * Chooses where setClearingType resends after a clearing question: the outbox when true, a
	 * direct transfer otherwise.
	 */
	private boolean outbox;
	private View receiverAccountRowView;
	protected EditText receiverRegNoView;
	protected EditText receiverAccountNumberView;
	/**
	 * Registration number whose bank name was last requested. It starts empty so that the first
	 * non-empty number always triggers a lookup.
	 */
	private String mRegNumber = "";

	protected EditText receiverAccountNameView;
	private View receiverAccountIdContainer;
	private EditText receiverMessageView;
	protected EditText creditorReferenceView;
	private EditText clearingView;
	private EditText currencyView;
	private ProgressBar receiverAccountProgressBar;
	private TextView bankNameTextView;
	private TextView creditorNameTextView;
	private CheckBox useCreditor;
	/**
	 * Mirrors the creditor checkbox state as last set through enableCreditor.
	 */
	private boolean showCreditor;

	/**
	 * Implemented by the host activity; onAttach casts the activity to it. The picker fields call
	 * these methods to open their selection screens.
	 */
	protected static interface Callback {
		void onToAccountClicked();

		void onAmountClicked(final Amount amount, final String accountNo);

		void onFromAccountClicked(final String fromAccountNo);

		void onCurrencyClicked(final CurrencyType currency);

		void onClearingChoiceClicked(final ClearingChoice clearingChoice);
	}

	private OutboxListItem outboxListItem;
	/**
	 * Last outbox details delivered by the task provider. cancel reloads them to discard edits
	 * made in Edit mode.
	 */
	private OutboxPaymentDetailsTransfer outboxPaymentDetailsAccount;

	/**
	 * Request code that onActivityResult matches, together with RESULT_OK, before it replaces the
	 * transfer with the one parsed from the result intent.
	 */
	public static final int REQUEST_CODE_TRANSFER = 113;

	/**
	 * hasErrors accepts an empty creditor reference, or one whose length lies from 4 to 35
	 * inclusive. The same maximum is also enforced while typing through a length filter.
	 */
	public static final int MIN_LENGTH_CREDITOR_REFERENCE = 4;
	public static final int MAX_LENGTH_CREDITOR_REFERENCE = 35;
	/**
	 * With a minimum of 0, hasErrors only checks the end-to-end reference against the 35-character
	 * maximum.
	 */
	public static final int MIN_LENGTH_END_TO_END = 0;
	public static final int MAX_LENGTH_END_TO_END = 35;

	/**
	 * Arguments for a new transfer. The debtor is preset only when AccountService reports a
	 * default payment account; otherwise the view model is left empty. This variant sets no
	 * amount.
	 */
	public static Bundle newArguments() {
		Bundle arguments = new Bundle();
		String defaultAccountId = AccountService.getDefaultPaymentAccountId();
		if (defaultAccountId != null) {
			TransferViewModel transfer = new TransferViewModel();
			PaymentResourceAccount accountResource = new PaymentResourceAccount();
			accountResource.setId(defaultAccountId);
			accountResource.setAccount(AccountService
					.getAccountById(defaultAccountId));
			transfer.setDebtorResource(accountResource);
			arguments.putSerializable(DATA_TRANSFER, transfer);
		} else {
			arguments.putSerializable(DATA_TRANSFER, new TransferViewModel());
		}
		arguments.putSerializable(DATA_MODE, EditMode.New);
		return arguments;
	}

	/**
	 * Arguments for a new transfer from a chosen account. The amount starts at 0 in that account's
	 * currency, or in the configured currency when the account is null.
	 */
	public static Bundle newArguments(AccountImpl selectedAccount) {
		Bundle arguments = new Bundle();
		TransferViewModel transfer = new TransferViewModel();
		PaymentResourceAccount accountResource = new PaymentResourceAccount();
		accountResource.setId(selectedAccount != null ? selectedAccount.getId() : null);
		accountResource.setAccount(selectedAccount);
		transfer.setDebtorResource(accountResource);
		CurrencyType currencyType = selectedAccount == null ? MobilebankConfiguration
				.getInstance().getCurrency() : selectedAccount.getCurrency();
		transfer.setAmount(new Amount(0, currencyType));
		arguments.putSerializable(DATA_TRANSFER, transfer);
		arguments.putSerializable(DATA_MODE, EditMode.New);
		return arguments;
	}

	/**
	 * Arguments for viewing an outbox item. No transfer is stored, so onActivityCreated leaves it
	 * null and the task provider loads it by the item's entity key. The form opens ReadOnly.
	 */
	public static Bundle newArguments(OutboxListItem outboxListItem) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(DATA_OUTBOX_LIST_ITEM, outboxListItem);
        arguments.putSerializable(DATA_MODE, EditMode.ReadOnly);
		return arguments;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (TransferCallback) activity;
		mListener = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_no_wizard, container, false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		// Fields must be looked up before refreshView and updateMode run, since both touch the
		// views.
		super.onActivityCreated(bundle);

		setupInputFields();

		// The original saved state is kept separately because the bundle variable is swapped for
		// the arguments when they exist. The outbox item is therefore read from the arguments.
		Bundle savedState = bundle;
		if (getArguments() != null) {
			bundle = getArguments();
		}

		// A transfer written in onSaveInstanceState takes precedence over the arguments. Without
		// a saved transfer, outbox arguments carry no DATA_TRANSFER, so transfer stays null here
		// and isLoaded reports false until dataLoaded fills it in.
		if (transfer == null && savedState != null
				&& savedState.getSerializable(DATA_TRANSFER) != null) {
			transfer = (TransferViewModel) savedState.getSerializable(DATA_TRANSFER);
		} else if (transfer == null && bundle != null) {
			transfer = (TransferViewModel) bundle.getSerializable(DATA_TRANSFER);
		} else if (transfer == null) {
			transfer = new TransferViewModel();
		}
		outboxListItem = (OutboxListItem)bundle.getSerializable(DATA_OUTBOX_LIST_ITEM);

		// Runs before creditorNameTextView and useCreditor are looked up, so refreshView must not
		// touch them.
		refreshView();
		creditorNameTextView = (TextView) findViewById(R.id.creditor_name);
		useCreditor = (CheckBox)getView().findViewById(R.id.payment_use_creditor);
		// Unchecking drops the creditor template. Checking installs a fresh empty template and
		// passes its id, payment id and name to the host, which opens the creditor screen; the
		// result comes back through creditorChosen or creditorCancelled.
		useCreditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFocus();
				if(!useCreditor.isChecked()) {
					enableCreditor(false);
					transfer.getCreditorResource().setCreditorTemplate(null);
				} else {
					transfer.getCreditorResource().setCreditorTemplate(new CreditorEntityRequest());
					callback.onSaveCreditor(transfer.getCreditorResource().getCreditorTemplate().getCreditorId(), transfer.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(), transfer.getCreditorResource().getCreditorTemplate().getCreditorName());
				}
			}
		});
		EditText nameView = (EditText) getView().findViewById(R.id.creditor_name);
		// TYPE_NULL suppresses the soft keyboard, so the field only reacts to taps. The tap
		// reopens the creditor editor with the current template ids and the displayed name.
		nameView.setInputType(InputType.TYPE_NULL);
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFocus();
				callback.onEditCreditor(transfer.getCreditorResource().getCreditorTemplate().getCreditorId(), transfer.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(), getCreditorName(), true);
			}
			});
		// Mode handling and creditor-reference visibility run last, once the transfer is known and
		// all views are bound.
		updateMode();
		adjustCreditorReference();

	}

	/**
	 * Binds every field. Fields set to TYPE_NULL act as buttons that open host screens; the
	 * free-text fields copy each edit into the view model. Each button field detaches its own
	 * click listener after the first tap, so repeated taps cannot open the screen twice. Only
	 * another call to this method, made from onActivityCreated, attaches it again.
	 */
	protected void setupInputFields() {
		senderAccountView = (EditText) findViewById(R.id.transfer_sender_accountid);
		senderAccountView.setInputType(InputType.TYPE_NULL);
		senderAccountView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeError(senderAccountView);
				mListener.onFromAccountClicked(transfer.getSenderAccountNo());
				if (senderAccountView != null)
					senderAccountView.setOnClickListener(null);
			}
		});

		amountView = (EditText) findViewById(R.id.transfer_amount);
		amountView.setInputType(InputType.TYPE_NULL);
		amountView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeError(amountView);
				mListener.onAmountClicked(transfer.getAmount(),
						transfer.getSenderAccountNo());
				if (amountView != null)
					amountView.setOnClickListener(null);
			}
		});

		// The date field has no one-shot guard: every tap opens the picker, limited to banking
		// days and starting at the current payment date.
		dateView = (EditText) findViewById(R.id.transfer_date);
		dateView.setInputType(InputType.TYPE_NULL);
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeError(dateView);
				Calendar[] bankingDays = getBankingDays();
				showDatePicker(bankingDays, transfer.getPaymentDate());
			}
		});

		senderMessageView = (EditText) findViewById(R.id.transfer_sender_msg);
		// The sender message limit comes from the transfer configuration, not from a constant in
		// this class.
		setEditTextMaxLength(
				senderMessageView,
				TransferConfigurationProvider.getTransferConfiguration()
						.getTransferState().getSenderMessageMaxLength());
		
		senderMessageView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Writes through getTransferObject, so the debtor message is always current when
				// pay or hasErrors reads the model.
				getTransferObject().getDebtorResource().setMessage(
						senderMessageView.getText().toString());
			}
		});

		receiverAccountNameView = (EditText) findViewById(R.id.transfer_receiver_accountid);
		receiverAccountNameView.setInputType(InputType.TYPE_NULL);
		receiverAccountNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeError(receiverAccountNameView);
				mListener.onToAccountClicked();
				if (receiverAccountNameView != null)
					receiverAccountNameView.setOnClickListener(null);
			}
		});

		// The registration number and account number fields open the same receiver selection as
		// the receiver name field.
		receiverRegNoView = (EditText) findViewById(R.id.transfer_receiver_req_number);
		receiverRegNoView.setInputType(InputType.TYPE_NULL);
		receiverRegNoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeError(receiverRegNoView);
				mListener.onToAccountClicked();
				if (receiverRegNoView != null)
					receiverRegNoView.setOnClickListener(null);
			}
		});

		receiverAccountNumberView = (EditText) findViewById(R.id.transfer_receiver_account_number);
		receiverAccountNumberView.setInputType(InputType.TYPE_NULL);
		receiverAccountNumberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeError(receiverAccountNumberView);
				mListener.onToAccountClicked();
				if (receiverAccountNumberView != null)
					receiverAccountNumberView.setOnClickListener(null);
			}
		});

        receiverAccountRowView = findViewById(R.id.transfer_receiver_account_row);

		receiverAccountIdContainer = getView().findViewById(
				R.id.transfer_receiver_account_layout);

		receiverAccountProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleBankName);

		bankNameTextView = (TextView) findViewById(R.id.transfer_receiver_account_bank_text);

		receiverMessageView = (EditText) findViewById(R.id.transfer_receiver_msg);
		setEditTextMaxLength(
				receiverMessageView,
				TransferConfigurationProvider.getTransferConfiguration()
						.getTransferState().getReceiverMessageMaxLength());

		receiverMessageView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				getTransferObject()
						.getCreditorResource().setMessage(receiverMessageView
						.getText().toString());
			}
		});

		// The length filter stops typed input beyond 35 characters. Values set through
		// setCreditorReference or loaded data bypass the filter and are caught by hasErrors.
		creditorReferenceView = (EditText) findViewById(R.id.transfer_creditor_reference);
		setEditTextMaxLength(creditorReferenceView,
				MAX_LENGTH_CREDITOR_REFERENCE);

		creditorReferenceView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				getTransferObject()
						.getCreditorResource()
						.setCreditorReference(creditorReferenceView.getText()
								.toString());
			}
		});

		end2EndView = (EditText) findViewById(R.id.transfer_end_to_end);
        setEditTextMaxLength(end2EndView, MAX_LENGTH_END_TO_END);

		end2EndView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				getTransferObject()
						.getCreditorResource().setEndToEndReference(end2EndView
						.getText().toString());
			}
		});

		currencyView = (EditText) findViewById(R.id.transfer_currency);
		currencyView.setInputType(InputType.TYPE_NULL);
		currencyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeError(currencyView);

				// Falls back to DKK when the transfer has no amount or the amount has no currency.
				CurrencyType currency = CurrencyType.DKK;
				if (transfer.getAmount() != null
						&& transfer.getAmount().getCurrency() != null)
					currency = transfer.getAmount().getCurrency();
				mListener.onCurrencyClicked(currency);
				if (currencyView != null)
					currencyView.setOnClickListener(null);
			}
		});

		clearingView = (EditText) findViewById(R.id.transfer_clearing);
		clearingView.setInputType(InputType.TYPE_NULL);
		clearingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClearingChoice clearing = transfer.getClearingChoice();
				removeError(clearingView);
				mListener.onClearingChoiceClicked(clearing);
				if (clearingView != null)
					clearingView.setOnClickListener(null);
			}
		});

		// Cleared first so that a repeated setup does not list the same fields twice.
		// removeAllErrors walks this list.
		allEditText.clear();
		allEditText.add(senderAccountView);
		allEditText.add(amountView);
		allEditText.add(dateView);
		allEditText.add(senderMessageView);
		allEditText.add(receiverAccountNameView);
		allEditText.add(receiverRegNoView);
		allEditText.add(receiverAccountNumberView);
		allEditText.add(receiverMessageView);
		allEditText.add(creditorReferenceView);
		allEditText.add(end2EndView);
		allEditText.add(currencyView);
		allEditText.add(clearingView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears errors left from an earlier validation when the screen comes back, for example
		// after returning from a picker screen.
		removeAllErrors();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onActivityCreated ahead of the arguments, so edits survive recreation.
		outState.putSerializable(DATA_TRANSFER, transfer);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible and the host holds details for this transfer's entity key,
		// the form is reloaded from them. The lookup is done twice, once to test and once to load.
		if (isVisibleToUser
				&& transfer != null
				&& callback != null
				&& callback.getDetails(transfer.getEntityKey()) != null) {

			setTransferData(callback.getDetails(transfer.getEntityKey()));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TRANSFER && resultCode == Activity.RESULT_OK) {
			enableCreditor(false);
			transfer = (TransferViewModel) AbstractWizardFormActivity
					.parseTransfer(data);
			refreshView();
		}
	}

	@Override
	public void pay() {
		// Conversion is assumed already done only when no separate currency fragment is enabled.
		pay(!TransferConfigurationProvider.getTransferConfiguration()
				.enableCurrencyFragment());
	}

	/**
	 * Kept after pay so that duplicateConfirmedPay can resend the same converted transfer without
	 * converting again.
	 */
	protected PaymentTransfer mPaymentTransfer;

	/*
	 * Form Handling
	 */
	public void pay(boolean converted) {
		if (transfer != null) {
			if (transfer.getClearingChoice() == null) {
				transfer.setClearingChoice(ClearingChoice.Unknown);
			}

			mPaymentTransfer = ObjectMapper.convertToPaymentTransfer(transfer,
					converted);
			doTransfer(mPaymentTransfer);
		}
	}

    /**
     * Resend after the user accepts a duplicate warning on a direct transfer. Date, clearing
     * choice and the duplicate flag are copied from the view model, since the host may have
     * changed them after the first attempt.
     */
    public void duplicateConfirmedPay() {
        if (mPaymentTransfer != null && transfer != null) {
            transfer.setDuplicateConfirmed(true);
            mPaymentTransfer.setPaymentDate(transfer.getPaymentDate());
            mPaymentTransfer.setClearingChoice(transfer.getClearingChoice());
            mPaymentTransfer.setDuplicateConfirmed(transfer.isDuplicateConfirmed());

            doTransfer(mPaymentTransfer);
        }
    }

	@Override
	public void duplicateConfirmed() {
		transfer.setDuplicateConfirmed(true);
		startAddToOutbox();
	}

	@Override
    public void duplicateConfirmationCancelled() {
        if (transfer != null) {
            transfer.setDuplicateConfirmed(false);
        }
	}

	@Override
	public void startAddToOutbox() {
		if (transfer != null) {
			addToOutbox(R.id.action_outbox);
		}
	}

	/**
	 * Runs only when no request is running and the debit account id resolves to a known account.
	 * The form stays ReadOnly until the listener's done resets it. The resId argument is not used.
	 */
	protected void addToOutbox(int resId) {
		AccountImpl selected = AccountService.getAccountById(transfer
				.getDebtorResource().getId());
		if (!isRunning() && selected != null) {
			running();
			setMode(EditMode.ReadOnly);
			processOutboxRequest(transfer);
		}
	}

	/**
	 * Creates a new outbox entry when the transfer has no entity key and updates the existing one
	 * otherwise. Clearing, confirmation and duplicate replies go to the host; true tells the host
	 * that the duplicate arose on the outbox path. CREDITOR_SAVE_FAILED is reported like a
	 * success, so the payment counts as stored even if the creditor was not.
	 */
	protected void processOutboxRequest(TransferViewModel transfer)  {
		AbstractResponseListener<Void> listener = new AbstractResponseListener<Void>(
				AbstractTransferFragmentNoWizard.this) {

			@Override
			public void success(Void outboxPaymentDetails) {
				setMode(EditMode.New);
				callback.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label);
			}

			@Override
			public void apiException(RestApiException mbe) {
				SharedPaymentApiExceptionWrapper apiExceptionWrapper = new SharedPaymentApiExceptionWrapper(mbe);
				switch (apiExceptionWrapper.getApiExceptionType()) {
					case CHOOSE_CLEARING_STANDARD_INTRADAY:
					case CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS:
					case CHOOSE_CLEARING_STANDARD_STRAKS:
						callback.clearingQuestionCalled(apiExceptionWrapper.getApiExceptionType());
						break;
					case TRANSFER_CONFIRMATION_NEEDED:
						callback.transferConfirmationNeeded(mbe.getExceptionText());
						break;
					case DUPLICATE_CONFIRMATION_NEEDED:
						callback.duplicateConfirmationNeeded(apiExceptionWrapper.getSharedPaymentExceptionMessage(), true);
						break;
					case CREDITOR_SAVE_FAILED:
                        callback.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label);
						break;
					default:
						super.apiException(mbe);
				}
			}

			@Override
			public void error(NetworkError networkError,
					Void StatusMessage) {
				super.error(networkError, StatusMessage);
				// Re-enables the form after a network failure so the user can correct and retry.
				// done then also sets New.
				enableForm(getView(), true);
				callback.onFailed();
			}

			@Override
			public void done() {
				setMode(EditMode.New);
				stopped();
			}
		};

		if (transfer.getEntityKey() == null) {
			OutboxService.createTransfer(
					ObjectMapper.convertToOutboxPaymentTransfer(transfer),
					listener);
		} else {
			OutboxService.updateExistingTransfer(
					ObjectMapper.convertObject(transfer), listener);
		}
	}

	@Override
	public boolean hasErrors() {
		removeAllErrors();
		EditText view = null;
		if (getMode() == EditMode.New
				&& TextUtils.isEmpty(transfer.getDebtorResource().getId())) {
			view = registerError(senderAccountView.getId(), view,
					R.string.transfer_debitAccountNotDefined_error);
		} else {
			AccountImpl debitAccount = AccountService.getAccountById(transfer
					.getDebtorResource().getId());
			if (debitAccount == null) {
				view = registerError(senderAccountView.getId(), view,
						R.string.transfer_debitAccountCantTransferFrom_error);
			}
		}

		if (transfer.getAmount().getValue() <= 0L) {
			view = registerError(amountView.getId(), view,
					R.string.transfer_amountTooSmall_error);
		}

		long value = transfer.getAmount().getValue();
		boolean validAmount = AbstractService.getSessionHandler()
				.validateAmount(value);
		if (!validAmount) {
			view = registerError(
					amountView.getId(),
					view,
					R.string.transfer_amountTooBig_error);
		}

		if (transfer.getPaymentDate() != null
				&& !BankDayService.getBankDaysHandler().isValid(
						transfer.getPaymentDate())) {
			view = registerError(dateView.getId(), view,
					R.string.transfer_nonBankDay_error);
		}

		AccountIdFormatter accountIdFormatter = getBankConfiguration()
				.getAccountIdFormatter();

		if (getMode() == EditMode.New) {
			if (TextUtils.isEmpty(transfer.getCreditorResource().getId())) {
				view = registerError(receiverAccountNameView.getId(), view,
						R.string.transfer_creditAccountNotDefined_error);
			} else if (transfer.getCreditorResource().getId().length() < (accountIdFormatter
					.getRegNoLength() + accountIdFormatter
					.getMinimumAccountNoLength())) {
				int rid = transfer.getCreditorResource().getId().length() > accountIdFormatter
						.getRegNoLength() ? receiverAccountNumberView.getId()
						: receiverRegNoView.getId();
				view = registerError(rid, view,
						R.string.transfer_creditAccountNo_error);
			}

			else if (transfer.getCreditorResource().getId()
					.equals(transfer.getDebtorResource().getId())) {
				view = registerError(receiverAccountNameView.getId(), view,
						R.string.transfer_sameAccount_error);
			}			
		}

		// The reference checks only run while the preference allows references, since
		// adjustCreditorReference clears both values otherwise.
		if (creditorReferenceEnabled()) {
			String creditorReference = transfer.getCreditorResource()
					.getCreditorReference();

			if (!TextUtils.isEmpty(creditorReference)
					&& ((creditorReference.length() < MIN_LENGTH_CREDITOR_REFERENCE) || (creditorReference
							.length() > MAX_LENGTH_CREDITOR_REFERENCE))) {
				view = registerError(creditorReferenceView.getId(), view,
						R.string.transfer_creditorReference_error);
			}

			String endToEndReference = transfer.getCreditorResource()
					.getEndToEndReference();
			if (!TextUtils.isEmpty(endToEndReference)) {
				if (endToEndReference.length() > MAX_LENGTH_END_TO_END) {
					view = registerError(end2EndView.getId(), view,
							R.string.transfer_endToEndReference_error);
				}
			}
		}

		if (view != null) {
			showError(view);
		}
		return (view != null);
	}

	/**
	 * Sets the message on the field with id rid and returns the earlier collector if there is one,
	 * so the first failure wins.
	 */
	protected EditText registerError(int rid, EditText errorcollector,
			int message_rid) {
		EditText temp = setErrorOnTextView(rid, message_rid);
		if (errorcollector == null) {
			errorcollector = temp;
		}
		return errorcollector;
	}

	private EditText setErrorOnTextView(int rid, int message_rid) {
		EditText view = (EditText) getView().findViewById(rid);
		view.requestFocus();
		view.setError(getString(message_rid));
		return view;
	}

	protected void showError(EditText view) {
		// Focusable-in-touch-mode is switched on only for the focus request. That moves the error
		// popup to the field while the field keeps its tap-only behaviour.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setFocusableInTouchMode(false);
	}

	protected void removeAllErrors() {
		for (EditText editText : allEditText) {
			editText.setError(null);
			if (editText.hasFocus()) {
				editText.clearFocus();
			}
		}
	}

	public void refreshView() {
		// Does nothing until a transfer exists, for example while an outbox item is still loading.
		if (transfer == null) {
			return;
		}
		senderAccountView.setText(AccountFormatter.getAccountText(transfer
				.getDebtorResource().getId()));
		Account account = AccountService.getAccountById(transfer
				.getDebtorResource().getId());
		// The amount is shown in the debit account's currency, or in the configured currency when
		// the account is unknown. The stored amount's own currency is not used here.
		CurrencyType currency = account != null ? account.getCurrency()
				: MobilebankConfiguration.getInstance().getCurrency();
		long amountValue = transfer.getAmount() != null ? transfer.getAmount()
				.getValue() : 0;
		amountView.setText(getBankConfiguration().formatAmount(
				new Amount(amountValue, currency), false));
		dateView.setText(getBankConfiguration().formatDate(
				transfer.getTransferDate()));
		senderMessageView.setText(transfer.getDebtorResource().getMessage());
		receiverMessageView.setText(transfer.getCreditorResource().getMessage());
		// A valid receiver id shows a name when the account is known or the transfer carries a
		// creditor resource name; otherwise it shows the split registration and account numbers.
		// Bottom padding is 0 in this branch and 10 in the empty-receiver branch.
		if (!TextUtils.isEmpty(transfer.getCreditorResource().getId())
				&& getBankConfiguration().getAccountIdFormatter().isValid(
						transfer.getCreditorResource().getId())) {
			AccountImpl creditorAccount = AccountService
					.getAccountById(transfer.getCreditorResource().getId());
			receiverAccountIdContainer
					.setVisibility(creditorAccount == null
							&& TextUtils.isEmpty(transfer
									.getCreditorResourceName()) ? View.VISIBLE
							: View.GONE);

			receiverAccountNameView.setVisibility(creditorAccount != null
					|| !TextUtils.isEmpty(transfer.getCreditorResourceName()) ? View.VISIBLE
					: View.GONE);

			// Show the account no if we have no name.
			receiverAccountNameView
					.setText(TextUtils
							.isEmpty(transfer.getCreditorName()) ? AccountFormatter
							.getAccountText(transfer.getCreditorResource()
									.getId()) : transfer.getCreditorName());
			receiverRegNoView.setText(getBankConfiguration()
					.getAccountIdFormatter().getRegNumber(
							transfer.getCreditorResource().getId()));
			receiverAccountNumberView.setText(getBankConfiguration()
					.getAccountIdFormatter().getAccountNumber(
							transfer.getCreditorResource().getId()));
            receiverAccountRowView.setPadding(
                    receiverAccountRowView.getPaddingLeft(),
                    receiverAccountRowView.getPaddingTop(),
                    receiverAccountRowView.getPaddingRight(),
                    0);
			showCreditorBankName(getBankConfiguration().getAccountIdFormatter()
					.getRegNumber(transfer.getCreditorResource().getId()));
		}

		else {
			receiverAccountIdContainer.setVisibility(View.GONE);
			receiverAccountNameView.setVisibility(View.VISIBLE);
			receiverAccountNameView.setText(null);
            receiverAccountRowView.setPadding(
                    receiverAccountRowView.getPaddingLeft(),
                    receiverAccountRowView.getPaddingTop(),
                    receiverAccountRowView.getPaddingRight(),
                    10);
		}

		creditorReferenceView.setText(transfer.getCreditorResource()
				.getCreditorReference());
		end2EndView.setText(transfer.getCreditorResource()
				.getEndToEndReference());

		// With the currency fragment enabled, a missing or Unknown clearing choice becomes
		// Standard. The clearing field only gets text once a concrete choice exists.
		if (TransferConfigurationProvider.getTransferConfiguration()
				.enableCurrencyFragment()
				&& (transfer.getClearingChoice() == null || transfer
						.getClearingChoice() == ClearingChoice.Unknown)) {
			transfer.setClearingChoice(ClearingChoice.Standard);
		}
		currencyView.setText(transfer.getAmount().getCurrency().toString());
		if (transfer.getClearingChoice() != null
				&& transfer.getClearingChoice() != ClearingChoice.Unknown) {
			clearingView.setText(transfer.getClearingChoice().getTitleId());
		}
	}

	/**
	 * Fetches the bank name only when the registration number differs from the last one requested,
	 * so repeated refreshes do not refetch. On failure the network error message takes the bank
	 * name's place. done always hides the spinner.
	 */
	private void showCreditorBankName(String regNumber) {
		if (TextUtils.isEmpty(regNumber)) {
			return;
		}
		if (!mRegNumber.equals(regNumber)) {
			mRegNumber = regNumber;
			receiverAccountProgressBar.setVisibility(View.VISIBLE);
			bankNameTextView.setVisibility(View.INVISIBLE);
			bankNameTextView.setText("");
			AccountService
					.getBankName(
							new AbstractResponseListener<BankInfo>(
									AbstractTransferFragmentNoWizard.this) {
								@Override
								public void success(BankInfo bankInfo) {
									bankNameTextView.setText(bankInfo.getName());
									bankNameTextView.setVisibility(View.VISIBLE);
								}

								@Override
								public void error(NetworkError networkError,
										BankInfo t) {
									bankNameTextView.setText(networkError
											.getMessage());
									bankNameTextView.setVisibility(View.VISIBLE);
								}

								@Override
								public void done() {
									receiverAccountProgressBar
											.setVisibility(View.GONE);
								}
							}, regNumber);
		}
	}

	/**
	 * Replaces the transfer with an empty one: new debtor and creditor resources, amount 0 and no
	 * payment date. It then re-applies the mode, redraws, triggers an account fetch and hides the
	 * creditor row.
	 */
	public void resetDataSet() {
		transfer = new TransferViewModel();
		transfer.setDebtorResource(new PaymentResourceAccount());
		transfer.setCreditorResource(new PaymentResourceCreditorAccount());
		transfer.setAmount(new Amount(0L));
		transfer.setPaymentDate(null);
		updateMode();
		refreshView();
		getAccounts();
		enableCreditor(false);
	}

	public void setTransferData(final PaymentTransfer transfer) {
		// resetDataSet runs first for its side effects (mode, creditor row, account fetch); its
		// empty transfer is then replaced.
		resetDataSet();
		this.transfer = TransferViewModel.getTransferViewModel(transfer);
		removeAllErrors();
		refreshView();
	}

	public void setTransferData(final OutboxPaymentDetailsTransfer paymentDetails) {
		if (paymentDetails == null) {
			return;
		}
		resetDataSet();
		this.transfer = TransferViewModel.getTransferViewModel(paymentDetails);
		removeAllErrors();
		refreshView();
		// For loaded outbox details, the reference rows are shown according to whether a creditor
		// reference is present, not according to the preference.
		toggleShowCreditorReference();
	}

	public void setTransferData(final CreditorPayment<PaymentResourceCreditorAccount> payment) {
		if (payment == null) {
			return;
		}
		resetDataSet();
		// The reset model keeps its empty date and clearing choice; only amount, parties and
		// creditor name come from the payment.
		transfer.setAmount(payment.getAmount());
		transfer.setDebtorResource(payment.getDebtorResource());
		transfer.setCreditorResource(payment.getCreditorResource());
		transfer.setCreditorName(payment.getCreditorName());
		removeAllErrors();
		refreshView();
	}


	/**
	 * A null date opens the picker at today. Joda months run 1–12 while the picker expects 0–11,
	 * so March (3) is passed as 2. Only the given banking days can be picked.
	 */
	private void showDatePicker(final Calendar[] bankingDays,
			LocalDate paymentDate) {
		clearFocus();
		if (paymentDate == null) {
			paymentDate = LocalDate.now();
		}
		DatePickerDialog datePicker = DatePickerDialog.newInstance(this,
				paymentDate.getYear(), paymentDate.getMonthOfYear() - 1,
				paymentDate.getDayOfMonth());
		datePicker.setSelectableDays(bankingDays);
		datePicker.vibrate(false);
		datePicker.setOkText(R.string.app_ok_action);
		datePicker.setCancelText(R.string.app_cancel_action);
		datePicker.show(getActivity().getSupportFragmentManager(), DATE_DIALOG_TAG);
	}

	private void clearFocus() {
		android.view.View currentFocus = getActivity().getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
		}
	}

	/**
	 * The mode is kept in the arguments bundle rather than a field, so it survives recreation. It
	 * requires arguments to be set.
	 */
	protected EditMode getMode() {
		return (EditMode) getArguments().getSerializable(DATA_MODE);
	}

	protected void setMode(EditMode mode) {
		getArguments().putSerializable(DATA_MODE, mode);
		updateMode();
	}

	/**
	 * ReadOnly disables the form; New and Edit both enable it.
	 */
	private void updateMode() {
		switch (getMode()){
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
	public void edit(){
		setMode(EditMode.Edit);
	}

	@Override
	public void cancel(){
		// Discards edits by reloading the last details from the task provider, then locks the
		// form.
		setTransferData(outboxPaymentDetailsAccount);
		readonly();
	}

	public void readonly(){
		setMode(EditMode.ReadOnly);
	}

	/**
	 * Called after the user answers a clearing question: stores the choice and resubmits on the
	 * same path, outbox or direct. The direct path converts with false.
	 */
	protected void setClearingType(ClearingChoice clearingChoice) {
		transfer.setClearingChoice(clearingChoice);
		if (isOutbox()) {
			addToOutbox(R.id.action_outbox);
		} else {
			PaymentTransfer convertToPaymentTransfer = ObjectMapper
					.convertToPaymentTransfer(transfer, false);
			doTransfer(convertToPaymentTransfer);
		}
	}

	protected TransferCallback getCallback() {
		return callback;
	}

	/**
	 * Skipped while another request is running. done pairs stopped with the earlier running call
	 * and hides the progress indicator.
	 */
	private void getAccounts() {
		if (isRunning()) {
			return;
		}
		showProgressIndicator();
		running();
		AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(
				this) {
			@Override
			public void success(AccountsResponse accountsResponse) {
			}

			@Override
			public void done() {
				super.done();
				stopped();
				hideProgressIndicator();
			}
		});
	}

	@Override
	public void deleteFromOutbox() {
		if (isRunning()) {
			return;
		}
		showProgressIndicator();
		running();
		// Deletes or pays only this transfer's entity key. The isRunning guard stops a second tap
		// from sending a duplicate request.
		OutboxService.deletePayments(new Object[] {transfer.getEntityKey()},
				new AbstractResponseListener<Void>(this) {
					@Override
					public void success(Void StatusMessage) {
						callback.onDeletionFromOutboxSucceeded();
					}

					@Override
					public void done() {
						super.done();
						stopped();
						hideProgressIndicator();
					}
				});
	}

	@Override
	public void payFromOutbox() {
		if (isRunning()) {
			return;
		}
		showProgressIndicator();
		running();
		OutboxService.payPayments(
				new Object[] {transfer.getEntityKey()},
				new AbstractTransactionResponseListener(this) {
					@Override
					public void success(StatusMessage message) {
						callback.onPaymentOrTransferFromOutboxSucceeded();
					}

					@Override
					public void done() {
						super.done();
						stopped();
						hideProgressIndicator();
					}
				});
	}

	/**
	 * Defaults to false, so creditor reference fields stay hidden unless the preference has been
	 * turned on.
	 */
	protected boolean creditorReferenceEnabled() {
		return PreferenceUtils.getBoolean(
				PreferenceUtils.PreferenceKeys.useCreditorReference, false);
	}

	void adjustCreditorReference() {
		if (transfer == null) {
			return;
		}

		boolean creditorReferenceEnabled = creditorReferenceEnabled();

		// When references are disabled, both values and both fields are cleared, so a hidden field
		// cannot carry a stale reference into a submission.
		if (!creditorReferenceEnabled) {
			transfer.getCreditorResource().setCreditorReference(null);
			transfer.getCreditorResource().setEndToEndReference(null);
			creditorReferenceView.setText("");
			end2EndView.setText("");
		}

		final View view = getView();
		final View creditorReferenceLayout = view
				.findViewById(R.id.transfer_creditor_reference_layout);
		if (creditorReferenceLayout != null) {
			creditorReferenceLayout
					.setVisibility(creditorReferenceEnabled ? View.VISIBLE : View.GONE);
		}

		final View endToEndLayout = view.findViewById(R.id.transfer_end_to_end_layout);
		if (endToEndLayout != null) {
			endToEndLayout.setVisibility(creditorReferenceEnabled ? View.VISIBLE : View.GONE);
		}
	}

	void toggleShowCreditorReference() {
		if (transfer == null) {
			return;
		}
		final boolean hasCreditorReference = !TextUtils
				.isEmpty(transfer.getCreditorReference());

		final View view = getView();
		final View creditorReferenceLayout = view
				.findViewById(R.id.transfer_creditor_reference_layout);
		if (creditorReferenceLayout != null) {
			creditorReferenceLayout
					.setVisibility(hasCreditorReference ? View.VISIBLE : View.GONE);
		}

		final View endToEndLayout = view.findViewById(R.id.transfer_end_to_end_layout);
		if (endToEndLayout != null) {
			endToEndLayout.setVisibility(hasCreditorReference ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Exposes the same object as getTransferViewModel, typed as the payment interface the
	 * TextWatchers write through.
	 */
	Payment<PaymentResourceCreditorAccount> getTransferObject() {
		return transfer;
	}

	TransferViewModel getTransferViewModel() {
		return transfer;
	}

	@Override
	protected TaskProvider<Void, OutboxPaymentDetailsTransfer> getTaskProvider() {
		return new TaskProvider<Void, OutboxPaymentDetailsTransfer>() {

			@Override
			public AbstractAsync.AsyncTaskWrapper<Void, OutboxPaymentDetailsTransfer> loadData(
					AbstractResponseListener<OutboxPaymentDetailsTransfer> delegate) {
				return OutboxService.getUnsignedTransfer(outboxListItem.getOutboxPayment().getEntityKey(), delegate);
			}

			@Override
			public void dataLoaded(OutboxPaymentDetailsTransfer result) {
				outboxPaymentDetailsAccount = result ==null? null: result;
				setTransferData(outboxPaymentDetailsAccount);
			}
		};
	}

	@Override
	protected boolean isLoaded() {
		return transfer != null;
	}

	/**
	 * A null status message yields a success toast, with different text for Express clearing. A
	 * non-null message gets no toast here. The form is then always reset and the host notified.
	 */
	protected void onPaymentDone(StatusMessage statusMessage) {
		if (statusMessage == null) {
			if (transfer.getClearingChoice() == ClearingChoice.Express) {
				DefaultToast.createText(getMobilbankApplication(),
						getResources().getString(
								R.string.transfer_straksclearing_success_label), Toast.LENGTH_LONG)
						.show();
			} else {
				DefaultToast.createText(getMobilbankApplication(),
						R.string.transfer_success_label, Toast.LENGTH_LONG)
						.show();
			}
		}
		resetDataSet();
		callback.onPaymentOrTransferFromOutboxSucceeded();
	}

	public boolean isOutbox() {
		return outbox;
	}

	public void setOutbox(boolean outbox) {
		this.outbox = outbox;
	}

	/**
	 * The parameter shadows the transfer field, so inside this method transfer is the converted
	 * PaymentTransfer. The form is ReadOnly until done. false tells the host that a duplicate
	 * arose on the direct path.
	 */
	protected void doTransfer(final PaymentTransfer transfer) {
		setMode(EditMode.ReadOnly);
		TransferService.doTransfer(
				new AbstractTransactionResponseListener(this) {
					@Override
					public void success(StatusMessage statusMessage) {
						setMode(EditMode.New);
						onPaymentDone(statusMessage);
					}

					@Override
					public void apiException(RestApiException mbe) {
						SharedPaymentApiExceptionWrapper apiExceptionWrapper = new SharedPaymentApiExceptionWrapper(mbe);
						switch (apiExceptionWrapper.getApiExceptionType()) {
							case CHOOSE_CLEARING_STANDARD_INTRADAY:
							case CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS:
							case CHOOSE_CLEARING_STANDARD_STRAKS:
								callback.clearingQuestionCalled(apiExceptionWrapper.getApiExceptionType());
								break;
							case TRANSFER_CONFIRMATION_NEEDED:
								callback.transferConfirmationNeeded(mbe.getExceptionText());
								break;
							case DUPLICATE_CONFIRMATION_NEEDED:
								callback.duplicateConfirmationNeeded(apiExceptionWrapper.getSharedPaymentExceptionMessage(), false);
								break;
							default:
								super.apiException(mbe);
						}
					}

					@Override
					public void error(NetworkError networkError,
							StatusMessage StatusMessage) {
						super.error(networkError, StatusMessage);
						// A network error is reported to the host as a failed transfer.
						callback.onFailed();
					}

					@Override
					public void done() {
						super.done();
						setMode(EditMode.New);
					}
				}, transfer);
	}

	/**
	 * A tap on a field that shows an error, while focus is elsewhere, first focuses the error. A
	 * second tap asks the host to edit the page taken from the view tag, which defaults to
	 * SENDER_ACCOUNT.
	 */
	private class ClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			EditText view = (EditText) v;
			if (view.getError() != null
					&& getActivity().getCurrentFocus() != view) {
				showError(view);
			} else {
				callback.onEditTransfer(transfer, getPage(view));
			}
		}

		private Page getPage(View view) {
			return view.getTag() instanceof Page ? (Page) view.getTag()
					: Page.SENDER_ACCOUNT;
		}
	}

	protected void removeError(EditText view) {
		view.setError(null);
		view.clearFocus();
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Calendar calendar = CalendarUtils.newCalendar(year, month, day);
		transfer.setPaymentDate(DateUtils.isToday(calendar.getTimeInMillis()) ? null : LocalDate.fromCalendarFields(calendar));
		if (clearingView.isShown() && !DateUtils.isToday(calendar.getTimeInMillis())){
			setClearingTypeField(ClearingChoice.Standard);
		}
		refreshView();
	}

	protected void setClearingTypeField(ClearingChoice clearingChoice) {
		transfer.setClearingChoice(clearingChoice);
	}

	private String formatAmount(long value) {
		Amount amount = new Amount(value);
		return getBankConfiguration().formatAmount(amount, false);
	}

	private List<EditText> allEditText = new ArrayList<EditText>();
	protected EditText dateView;
	protected EditText senderAccountView;

	/**
	 * Replaces all existing input filters with a single length filter.
	 */
	public void setEditTextMaxLength(EditText et, int length) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(length);
		et.setFilters(FilterArray);
	}

	/**
	 * Copies the bank-day list into the array form the date picker's setSelectableDays takes.
	 */
	private Calendar[] getBankingDays() {
		final List<Calendar> bankingDaysCalendar = BankDayService
				.getBankDaysHandler().getBankingDaysCalendar();
		Calendar[] result = new Calendar[bankingDaysCalendar.size()];
		bankingDaysCalendar.toArray(result);
		return result;
	}

	/**
	 * Creates the debtor resource when absent. Otherwise it updates the id and looks up the
	 * matching account; the lookup may return null for an unknown id.
	 */
	public void setFromAccount(String accountId) {
		if (transfer.getDebtorResource() == null) {
			transfer.setDebtorResource(PaymentResourceAccount.create(accountId));
		} else {
			transfer.getDebtorResource().setId(accountId);
			transfer.getDebtorResource().setAccount(AccountService.getAccountById(accountId));
		}
	}

	/**
	 * With no creditor resource, one is built from the looked-up account rather than from the raw
	 * id.
	 */
	public void setToAccount(String accountId) {
		if (transfer.getCreditorResource() == null) {
			transfer.setCreditorResource(PaymentResourceCreditorAccount
					.create(AccountService.getAccountById(accountId)));
		} else {
			transfer.getCreditorResource().setId(accountId);
			transfer.getCreditorResource().setAccount(AccountService.getAccountById(accountId));
		}
	}

	public void setCreditorReference(String creditorReference) {
		if (transfer.getCreditorResource() != null) {
			transfer.getCreditorResource().setCreditorReference(creditorReference);
		}
	}

	public void setAmount(Amount amount) {
		transfer.setAmount(amount);
	}


	/**
	 * The keyboard is requested only when the view actually accepted focus.
	 */
	public void showSoftKeyboard(View view) {
		if (view.requestFocus()) {
			final Activity activity = getActivity();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@SuppressWarnings("unused")
	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Stores the chosen creditor on the transfer and shows its name.
	 */
	void creditorChosen(long creditorId, long creditorPaymentId, String creditorName) {
		// Requires a creditor template, which the creditor checkbox creates. The host's creditor
		// screen is expected to reply here.
		transfer.getCreditorResource().getCreditorTemplate().setCreditorId(creditorId);
		transfer.getCreditorResource().getCreditorTemplate().setCreditorName(creditorName);
		transfer.getCreditorResource().getCreditorTemplate().setCreditorPaymentId(creditorPaymentId);
		creditorNameTextView.setText(creditorName);
		enableCreditor(true);
	}

	@Override
	public boolean getInvoice() {
		return false;
	}

	/**
	 * An empty displayed name means no creditor was ever chosen, so the checkbox is reset and the
	 * template dropped. An earlier choice is kept.
	 */
	void creditorCancelled() {
		if (getCreditorName().length() == 0) {
			enableCreditor(false);
			transfer.getCreditorResource().setCreditorTemplate(null);
		}
	}

	private String getCreditorName() {
		return creditorNameTextView.getText().toString();
	}

	/**
	 * Hiding also clears the displayed name, and creditorCancelled later reads that as "none
	 * chosen". The checkbox and the name row always follow the same flag.
	 */
	private void enableCreditor(boolean show) {
		showCreditor = show;
		if (!showCreditor) {
			creditorNameTextView.setText("");
		}
		useCreditor.setChecked(showCreditor);
		findViewById(R.id.payment_creditor_name).setVisibility(showCreditor? View.VISIBLE : View.GONE);
	}
}
