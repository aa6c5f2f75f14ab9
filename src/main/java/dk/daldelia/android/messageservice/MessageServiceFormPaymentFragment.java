/*
 * Edits a payment notification subscription: the user picks an account and one of four event types
 * by radio button, plus an amount for the two threshold types. setupInputFields fills the views
 * from the subscription. Its radio listener is the one place that sets mSelectedType, shows or
 * hides the amount row and writes the type back to the subscription.
 * adjustFieldsBasedOnAvailableActions then limits which types are visible, enabled or preselected
 * according to the action list. hasErrors checks the account and amount, and save copies the type
 * and amount into the subscription before the base save. The field asks the activity for an
 * account through onAccountFieldTouched, and updateAccountField applies a chosen one.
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

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.ui.NumericEditText;

import java.util.ArrayList;

public class MessageServiceFormPaymentFragment extends AbstractMessageServiceFormFragment {

    protected Callback mListener;
    private RadioGroup mRadioGroupType;
    private EditText mAccountView;
    private NumericEditText mAmountView;
    private TableRow mAmountRow;
    /**
     * The type chosen in the radio group. Only the radio listener sets it; hasErrors, save and the
     * enabled checks read it.
     */
    private MessageServiceEventType mSelectedType;
    private RadioButton mRadioDepositGreaterThanView;
    private RadioButton mRadioPaymentGreaterThanView;
    private RadioButton mRadioPaymentIncompleteView;
    private RadioButton mRadioTransferExpressStatusView;
    /**
     * Whether each type appears in the action list; computed in
     * adjustFieldsBasedOnAvailableActions.
     */
    private boolean mIsDepositGreaterThanAllowed;
    private boolean mIsPaymentGreaterThanAllowed;
    private boolean mIsPaymentIncompleteAllowed;
    private boolean mIsTransferExpressStatusAllowed;

    static AbstractMessageServiceFormFragment newInstance(MessageServiceSubscription subscription, ArrayList<Action> actions, AccountBase feeAccount) {
        AbstractMessageServiceFormFragment fragment = new MessageServiceFormPaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_SUBSCRIPTION, subscription);
        args.putSerializable(DATA_ACTIONS, actions);
        args.putSerializable(DATA_FEE_ACCOUNT, feeAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement this Callback, or the cast throws
        // ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_service_form_payment_fragment, container, false);
    }

    @Override
    String getTitle() {
        return getString(R.string.notification_payment_title);
    }

    @Override
    void setupInputFields() {
        mAmountRow = (TableRow) findViewById(R.id.amount_row);
        mAccountView = (EditText) findViewById(R.id.account);
        // Shows the account's own name, or an empty field when there is no account or it has no
        // own name.
        mAccountView.setText(getSubscription().getAccount() != null && getSubscription().getAccount().getOwnName() != null ? getSubscription().getAccount().getOwnName() : "");
        mAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the activity to choose an account, passing the current account id, or an
                // empty string when none is set.
                mListener.onAccountFieldTouched(getSubscription().getAccount() == null ? "" : getSubscription().getAccount().getId());
            }
        });
        setAmountLabel();
        mAmountView = (NumericEditText) findViewById(R.id.amount);
        // Only an existing amount is copied in; otherwise the field keeps its layout content.
        if (getSubscription().getAmount() != null) {
            setAmountText(mAmountView.getId(), getSubscription().getAmount());
        }
        mAmountView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the amount field hides its cursor and the keyboard; clicking it brings
                // both back.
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
        mRadioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup sender, int checkedId) {
                // Every type change hides the keyboard. The two threshold types show the amount
                // row, and the other two hide it because they carry no amount.
                mInputMethodManager.hideSoftInputFromWindow(mAmountView.getWindowToken(), 0);
                if (checkedId == R.id.type_deposit_greaterthan) {
                    mAmountView.setCursorVisible(false);
                    mAmountRow.setVisibility(View.VISIBLE);
                    mSelectedType = MessageServiceEventType.DEPOSIT_GRT_THAN;
                } else if (checkedId == R.id.type_payment_greaterthan) {
                    mAmountView.setCursorVisible(false);
                    mAmountRow.setVisibility(View.VISIBLE);
                    mSelectedType = MessageServiceEventType.PAYMENT_GRT_THAN;
                } else if (checkedId == R.id.type_payment_incomplete) {
                    mAmountRow.setVisibility(View.GONE);
                    mSelectedType = MessageServiceEventType.INCOMPLETE_PAYMENT;
                } else if (checkedId == R.id.type_transfer_express_status) {
                    mAmountRow.setVisibility(View.GONE);
                    mSelectedType = MessageServiceEventType.EXPRES_TRANSFER_STATUS;
                }
                // The type is written to the subscription at once, before the save button and fee
                // notice are updated. An id matching none of the four leaves the previous
                // mSelectedType in place.
                getSubscription().setEventType(mSelectedType);
                enableSaveButton();
                updateFeeNotice();
            }

        });
        mRadioDepositGreaterThanView = (RadioButton) findViewById(R.id.type_deposit_greaterthan);
        mRadioPaymentGreaterThanView = (RadioButton) findViewById(R.id.type_payment_greaterthan);
        mRadioPaymentIncompleteView = (RadioButton) findViewById(R.id.type_payment_incomplete);
        mRadioTransferExpressStatusView = (RadioButton) findViewById(R.id.type_transfer_express_status);
        // Checking the button for the stored type runs the listener registered above, which is
        // what first sets mSelectedType. An unknown type shows an error toast and leaves it unset.
        switch (getSubscription().getEventType()) {
            case DEPOSIT_GRT_THAN:
                mRadioDepositGreaterThanView.setChecked(true);
                break;
            case PAYMENT_GRT_THAN:
                mRadioPaymentGreaterThanView.setChecked(true);
                break;
            case INCOMPLETE_PAYMENT:
                mRadioPaymentIncompleteView.setChecked(true);
                break;
            case EXPRES_TRANSFER_STATUS:
                mRadioTransferExpressStatusView.setChecked(true);
                break;
            default:
                DefaultToast.showShortToast(R.string.notification_error_invalid_type);
        }
        // Runs after the stored type is selected, because the enabled checks compare against
        // mSelectedType.
        adjustFieldsBasedOnAvailableActions();
    }

    @Override
    void setupTextWatchers() {
        mAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mAccountView));
        mAmountView.addTextChangedListener(new GenericEditTextWatcher(this, mAmountView));
    }

    @Override
    boolean hasErrors() {
        // Checks every field instead of stopping at the first error, so both fields can show a
        // message at once.
        boolean hasErrors = false;
        if (getSubscription().getAccount() == null) {
            hasErrors = true;
            mAccountView.setError(getResources().getString(R.string.notification_account_missing));
        }
        // Only the threshold types need an amount, and an empty field for them is an error.
        if (mSelectedType.equals(MessageServiceEventType.DEPOSIT_GRT_THAN) || mSelectedType.equals(MessageServiceEventType.PAYMENT_GRT_THAN)) {
            if (TextUtils.isEmpty(mAmountView.getText())) {
                hasErrors = true;
                mAmountView.setError(getResources().getString(R.string.notification_amount_missing));
            }
        }
        return hasErrors;
    }

    @Override
    void clearErrors() {
        mAccountView.setError(null);
        mAmountView.setError(null);
    }

    @Override
    protected void save() {
        // A subscription without a contact gets the push contact.
        if (getSubscription().getContact() == null) {
            getSubscription().setContact(getPushContact());
        }
        getSubscription().setEventType(mSelectedType);
        // Threshold types store the typed long value as an Amount, with 2 as its second argument
        // and the account's currency, so an account must be set. The other types clear the amount,
        // so no value is kept from an earlier threshold type.
        switch (mSelectedType) {
            case DEPOSIT_GRT_THAN:
            case PAYMENT_GRT_THAN:
                getSubscription().setAmount(new Amount(mAmountView.getLongValue(), 2,
                        getSubscription().getAccount().getCurrency()));
                break;
            case INCOMPLETE_PAYMENT:
            case EXPRES_TRANSFER_STATUS:
                getSubscription().setAmount(null);
                break;
            default:
                break;
        }
        super.save();
    }

    protected void updateAccountField(AccountBase account) {
        // Stores the chosen account and shows its own name, falling back to its name when the own
        // name is empty. It also clears any missing-account error and refreshes the amount label.
        getSubscription().setAccount(account);
        mAccountView.setText(!TextUtils.isEmpty(account.getOwnName()) ? account.getOwnName()
                : account.getName());
        mAccountView.setError(null);
        setAmountLabel();
    }

    private boolean isReadOnly() {
        // Read-only when none of the four types is in the action list.
        return !mIsDepositGreaterThanAllowed && !mIsPaymentGreaterThanAllowed && !mIsPaymentIncompleteAllowed && !mIsTransferExpressStatusAllowed;
    }

    private void adjustFieldsBasedOnAvailableActions() {
        mIsDepositGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.DEPOSIT_GRT_THAN);
        mIsPaymentGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.PAYMENT_GRT_THAN);
        mIsPaymentIncompleteAllowed = isTypeInActionList(MessageServiceEventType.INCOMPLETE_PAYMENT);
        mIsTransferExpressStatusAllowed = isTypeInActionList(MessageServiceEventType.EXPRES_TRANSFER_STATUS);
        mAccountView.setEnabled(!isReadOnly() && isNew()); // The account can only be selected when adding
        // In read-only mode the amount cannot be edited either. Otherwise it stays editable even
        // for an existing subscription.
        mAmountView.setEnabled(!isReadOnly());
        // && binds tighter than ||, so a button shows when its type is allowed, or when it is the
        // stored type of an existing subscription. An existing subscription therefore always shows
        // its own type. For example, an existing PAYMENT_GRT_THAN subscription with only
        // DEPOSIT_GRT_THAN allowed shows both buttons.
        mRadioDepositGreaterThanView.setVisibility(mIsDepositGreaterThanAllowed || getSubscription().getEventType() == MessageServiceEventType.DEPOSIT_GRT_THAN
                && !isNew() ? View.VISIBLE : View.GONE);
        mRadioPaymentGreaterThanView.setVisibility(mIsPaymentGreaterThanAllowed || getSubscription().getEventType() ==
                MessageServiceEventType.PAYMENT_GRT_THAN && !isNew() ? View.VISIBLE : View.GONE);
        mRadioPaymentIncompleteView.setVisibility(mIsPaymentIncompleteAllowed || getSubscription().getEventType() ==
                MessageServiceEventType.INCOMPLETE_PAYMENT && !isNew() ? View.VISIBLE : View.GONE);
        mRadioTransferExpressStatusView.setVisibility(mIsTransferExpressStatusAllowed || getSubscription().getEventType() ==
                MessageServiceEventType.EXPRES_TRANSFER_STATUS && !isNew() ? View.VISIBLE : View.GONE);
        // A button is enabled only if its type is allowed and, for an existing subscription, it is
        // also the selected type, so an existing subscription cannot switch type. isNew() ||
        // !isNew() && X reduces to isNew() || X, the form written for the last button.
        mRadioDepositGreaterThanView.setEnabled(mIsDepositGreaterThanAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.DEPOSIT_GRT_THAN));
        mRadioPaymentGreaterThanView.setEnabled(mIsPaymentGreaterThanAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.PAYMENT_GRT_THAN));
        mRadioPaymentIncompleteView.setEnabled(mIsPaymentIncompleteAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.INCOMPLETE_PAYMENT));
        mRadioTransferExpressStatusView.setEnabled(mIsTransferExpressStatusAllowed && (isNew() || mSelectedType == MessageServiceEventType.EXPRES_TRANSFER_STATUS));
        // For a new subscription each allowed type is checked in turn, and in a radio group each
        // check clears the previous one. The last allowed type in the order transfer, incomplete,
        // payment, deposit ends selected and sets mSelectedType through the listener. For example,
        // with INCOMPLETE_PAYMENT and PAYMENT_GRT_THAN allowed, PAYMENT_GRT_THAN wins.
        if (isNew()) {
            mRadioTransferExpressStatusView.setChecked(mIsTransferExpressStatusAllowed);
            mRadioPaymentIncompleteView.setChecked(mIsPaymentIncompleteAllowed);
            mRadioPaymentGreaterThanView.setChecked(mIsPaymentGreaterThanAllowed);
            mRadioDepositGreaterThanView.setChecked(mIsDepositGreaterThanAllowed);
        }
    }

    protected interface Callback extends AbstractMessageServiceFormFragment.Callback {
        /**
         * Called with the current account id, or an empty string when no account is set.
         */
        void onAccountFieldTouched(String accountId);
    }
}
