/*
 * Edits a balance notification of one of three kinds: plain balance sent at a chosen frequency, or
 * balance above or below an amount. setupInputFields fills the views from the subscription and
 * then adjusts them against the allowed actions and whether the subscription is new. The radio
 * listener keeps mSelectedType, the subscription's event type and the visible rows in step.
 * hasErrors checks the account and amount. save writes the amount or frequency for the chosen kind
 * before delegating to the base class. Accounts are chosen through the host activity's picker,
 * which calls updateAccountField.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import com.jaredrummler.materialspinner.MaterialSpinner;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.Frequency;
import dk.daldelia.android.messageservice.model.FrequencyType;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.ui.NumericEditText;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageServiceFormBalanceFragment extends AbstractMessageServiceFormFragment {
	/**
	 * Adds the account field touch to the base callbacks, so the host can open its account picker.
	 */
	protected interface Callback extends AbstractMessageServiceFormFragment.Callback {
		void onAccountFieldTouched(String accountId);
	}

	protected Callback mListener;
	private EditText mAccountView;
	private RadioGroup mRadioGroupType;
	private NumericEditText mAmountView;
	private TableRow mAmountRow, mFrequencyRow;
	private RadioButton mRadioBalanceView, mRadioBalanceGreaterThanView, mRadioBalanceLessThanView;
	private MaterialSpinner mDaySelectionSpinner;
	private MessageServiceEventType mSelectedType;

	private boolean mIsBalanceAllowed, mIsBalanceGreaterThanAllowed, mIsBalanceLessThanAllowed;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback, otherwise the cast throws a
		// ClassCastException when the fragment is attached.
		mListener = (Callback) activity;
	}

	/**
	 * Arguments go under the base class keys, where its getters such as getSubscription read them.
	 */
	static AbstractMessageServiceFormFragment newInstance(final MessageServiceSubscription subscription, final ArrayList<Action> actions, final AccountBase feeAccount) {
		final AbstractMessageServiceFormFragment fragment = new MessageServiceFormBalanceFragment();
		final Bundle args = new Bundle();
		args.putSerializable(DATA_SUBSCRIPTION, subscription);
		args.putSerializable(DATA_ACTIONS, actions);
		args.putSerializable(DATA_FEE_ACCOUNT, feeAccount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_service_form_balance_fragment, container, false);
	}

	@Override
	String getTitle() {
		return getString(R.string.notification_balance_title);
	}

	@Override
	void setupInputFields() {
		mAmountRow = (TableRow) findViewById(R.id.balance_amount_row);
		mFrequencyRow = (TableRow) findViewById(R.id.balance_frequency_row);

		mAccountView = (EditText) findViewById(R.id.balance_account);
		// Shows the account's own name, or an empty field when there is no account or no own name.
		mAccountView.setText(getSubscription().getAccount() != null && getSubscription().getAccount().getOwnName() != null ? getSubscription().getAccount().getOwnName() : "");
		mAccountView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty id is passed when no account has been chosen yet.
				mListener.onAccountFieldTouched(getSubscription().getAccount() == null ? "" : getSubscription().getAccount().getId());
			}
		});

		// The label is set again in updateAccountField whenever the account changes.
		setAmountLabel();
		mAmountView = (NumericEditText) findViewById(R.id.balance_amount);
		if (getSubscription().getAmount() != null) {
			setAmountText(mAmountView.getId(), getSubscription().getAmount());
		}
		// The cursor and soft keyboard are handled by hand: losing focus hides both, and a click
		// shows them again.
		mAmountView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mAmountView.setCursorVisible(false);
					mInputMethodManager.hideSoftInputFromWindow(mAmountView.getWindowToken(), 0);
				}

			}
		});
		mAmountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAmountView.setCursorVisible(true);
				mInputMethodManager.showSoftInput(mAmountView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		mRadioGroupType = (RadioGroup) findViewById(R.id.type);
		// Checking a radio button swaps the rows. For example, choosing greater-than shows the
		// amount row and hides the frequency row. The type is written into the subscription at
		// once so the save button and fee notice reflect it.
		mRadioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.type_balance) {
					mAmountRow.setVisibility(View.GONE);
					mFrequencyRow.setVisibility(View.VISIBLE);
					mSelectedType = MessageServiceEventType.BALANCE;
				} else if (checkedId == R.id.type_balance_greaterthan) {
					mAmountView.setCursorVisible(false);
					mAmountRow.setVisibility(View.VISIBLE);
					mFrequencyRow.setVisibility(View.GONE);
					mSelectedType = MessageServiceEventType.BALANCE_GRT_THAN;
				} else if (checkedId == R.id.type_balance_lessthan) {
					mAmountView.setCursorVisible(false);
					mAmountRow.setVisibility(View.VISIBLE);
					mFrequencyRow.setVisibility(View.GONE);
					mSelectedType = MessageServiceEventType.BALANCE_LESS_THAN;
				}
				getSubscription().setEventType(mSelectedType);
				enableSaveButton();
				updateFeeNotice();
			}
		});

		mRadioBalanceView = (RadioButton) findViewById(R.id.type_balance);
		mRadioBalanceGreaterThanView = (RadioButton) findViewById(R.id.type_balance_greaterthan);
		mRadioBalanceLessThanView = (RadioButton) findViewById(R.id.type_balance_lessthan);

		mDaySelectionSpinner = (MaterialSpinner) findViewById(R.id.day_selection);
		// Items follow enum declaration order, so a spinner index equals a FrequencyType ordinal.
		// That lets the stored frequency select its entry here and lets save map the index back
		// through values().
		mDaySelectionSpinner.setItems(Arrays.asList(FrequencyType.values()));
		if (getSubscription().getFrequency() != null) {
			getSubscription().getFrequency().getId().ordinal();
			mDaySelectionSpinner.setSelectedIndex(getSubscription().getFrequency().getId().ordinal());
		}
		mDaySelectionSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<FrequencyType>() {
			@Override
			public void onItemSelected(MaterialSpinner view, int position, long id, FrequencyType item) {
				enableSaveButton();
			}
		});

		// Checking the button fires the radio listener, which is how mSelectedType gets its first
		// value. A type outside the three only shows a toast and leaves no type selected.
		switch (getSubscription().getEventType()) {
			case BALANCE:
				mRadioBalanceView.setChecked(true);
				break;
			case BALANCE_GRT_THAN:
				mRadioBalanceGreaterThanView.setChecked(true);
				break;
			case BALANCE_LESS_THAN:
				mRadioBalanceLessThanView.setChecked(true);
				break;
			default:
				DefaultToast.showShortToast(R.string.notification_error_invalid_type);
				break;
		}

		// Runs last because the enabled states depend on mSelectedType, which the checks above
		// have just set.
		adjustFieldsBasedOnAvailableActions();
	}

	@Override
	void setupTextWatchers() {
		mAccountView.addTextChangedListener(new GenericEditTextWatcher(MessageServiceFormBalanceFragment.this, mAccountView));
		mAmountView.addTextChangedListener(new GenericEditTextWatcher(MessageServiceFormBalanceFragment.this, mAmountView));
	}

	/**
	 * Both checks always run so every missing field shows its error at once. An amount is required
	 * only for the greater-than and less-than kinds.
	 */
	@Override
	boolean hasErrors() {
		// Check if the entered fields has valid information
		boolean cancel = false;

		if (getSubscription().getAccount() == null) {
			mAccountView.setError(getResources().getString(R.string.notification_account_missing));
			cancel = true;
		}

		if ((mSelectedType.equals(MessageServiceEventType.BALANCE_GRT_THAN) || mSelectedType.equals(MessageServiceEventType.BALANCE_LESS_THAN)) && TextUtils.isEmpty(mAmountView.getText())) {
			mAmountView.setError(getResources().getString(R.string.notification_amount_missing));
			cancel = true;
		}

		return cancel;
	}

	@Override
	void clearErrors() {
		mAccountView.setError(null);
		mAmountView.setError(null);
	}

	@Override
	protected void save() {
		// If the contact has not been specified, set it
		if (getSubscription().getContact() == null) {
			getSubscription().setContact(getPushContact());
		}

		getSubscription().setEventType(mSelectedType);

		// Fields of the kind not chosen are cleared, so a saved subscription carries either a
		// frequency or an amount, never both.
		switch (mSelectedType) {
			case BALANCE:
				getSubscription().setAmount(null);
				getSubscription().setFrequency(new Frequency(FrequencyType.values()[mDaySelectionSpinner.getSelectedIndex()]));
				break;
			case BALANCE_GRT_THAN:
			case BALANCE_LESS_THAN:
				// The amount takes its currency from the chosen account; hasErrors has already
				// required an account before save is reached.
				getSubscription().setAmount(new Amount(mAmountView.getLongValue(), 2, getSubscription().getAccount().getCurrency()));
				getSubscription().setFrequency(null);
				break;
		}
		super.save();
	}

	protected void updateAccountField(final AccountBase account) {
		getSubscription().setAccount(account);

		// Falls back to the account's plain name when the own name is empty.
		mAccountView.setText(!TextUtils.isEmpty(account.getOwnName()) ? account.getOwnName() : account.getName());
		mAccountView.setError(null);

		setAmountLabel();
	}

	/**
	 * The form is read-only when none of the three balance kinds appears in the allowed actions.
	 */
	private boolean isReadOnly() {
		return !mIsBalanceAllowed && !mIsBalanceGreaterThanAllowed && !mIsBalanceLessThanAllowed;
	}

	private void adjustFieldsBasedOnAvailableActions() {
		mIsBalanceAllowed = isTypeInActionList(MessageServiceEventType.BALANCE);
		mIsBalanceGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.BALANCE_GRT_THAN);
		mIsBalanceLessThanAllowed = isTypeInActionList(MessageServiceEventType.BALANCE_LESS_THAN);

		// The account can only be changed on a new subscription; amount and frequency stay
		// editable unless the form is read-only.
		mAccountView.setEnabled(!isReadOnly() && isNew());
		mAmountView.setEnabled(!isReadOnly());
		mDaySelectionSpinner.setEnabled(!isReadOnly());

		// Since && binds tighter than ||, a radio button shows when its kind is allowed, or when
		// an existing subscription already has that kind, so a saved type stays visible even when
		// it is no longer offered.
		mRadioBalanceView.setVisibility(mIsBalanceAllowed || getSubscription().getEventType() == MessageServiceEventType.BALANCE && !isNew() ? View.VISIBLE : View.GONE);
		mRadioBalanceGreaterThanView.setVisibility(mIsBalanceGreaterThanAllowed || getSubscription().getEventType() == MessageServiceEventType.BALANCE_GRT_THAN && (!isNew()) ? View.VISIBLE : View.GONE);
		mRadioBalanceLessThanView.setVisibility(mIsBalanceLessThanAllowed || getSubscription().getEventType() == MessageServiceEventType.BALANCE_LESS_THAN && !isNew() ? View.VISIBLE : View.GONE);

		// On an existing subscription only the radio of its current kind, if allowed, stays
		// enabled, so its kind cannot be switched. On a new one every allowed kind is enabled.
		mRadioBalanceView.setEnabled(mIsBalanceAllowed && (isNew() || (!isNew() && mSelectedType == MessageServiceEventType.BALANCE)));
		mRadioBalanceGreaterThanView.setEnabled(mIsBalanceGreaterThanAllowed && (isNew() || (!isNew() && mSelectedType == MessageServiceEventType.BALANCE_GRT_THAN)));
		mRadioBalanceLessThanView.setEnabled(mIsBalanceLessThanAllowed && (isNew() || (!isNew() && mSelectedType == MessageServiceEventType.BALANCE_LESS_THAN)));

		// Each allowed button is checked in turn, less-than first and plain balance last, and the
		// radio group keeps a single checked button, so the later allowed kinds win. For example,
		// with greater-than and less-than allowed, greater-than ends up selected.
		if (isNew()) {
			mRadioBalanceLessThanView.setChecked(mIsBalanceLessThanAllowed);
			mRadioBalanceGreaterThanView.setChecked(mIsBalanceGreaterThanAllowed);
			mRadioBalanceView.setChecked(mIsBalanceAllowed);
		}
	}
}
