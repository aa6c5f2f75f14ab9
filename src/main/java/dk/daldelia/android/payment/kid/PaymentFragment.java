/*
 * Shows a payment form whose fields can't be typed into; tapping a field hands the card to the
 * host activity to edit on a chosen page, and the edited card comes back through onActivityResult.
 * The three factory methods fill the arguments bundle with a blank card, a given payment, or only
 * the entity key of a stored outbox item, which getTaskProvider then loads. The mode (New, Edit,
 * ReadOnly) lives in the arguments and decides which controls are enabled and which checks
 * hasErrors runs. paymentCard is the working data that the views, the validation and three
 * submission paths share: paying at once, saving to or updating the outbox, and paying a stored
 * outbox entry. Each submission is guarded by isRunning, then running, and switches to ReadOnly
 * until its listener's done callback.
 */
package dk.daldelia.android.payment.kid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.CreditorEntityRequest;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.PaymentObjectMapper;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.KidCallback;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityNO;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.task.AbstractAsync;

import java.io.Serializable;

/**
 * Form for a single payment, driven by the host's KidCallback for all editing, warnings and
 * results.
 */
public class PaymentFragment extends AbstractKidOutboxFragment {
    private static final String TAG = PaymentFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult when a creditor picked from CreditorListActivity
     * comes back.
     */
    public static final int REQUEST_CREDITOR = 1222;

    /**
     * Keys carry the class name as a prefix so they don't clash with other entries in the same
     * arguments or saved-state Bundle.
     */
    private static final String DATA_PAYMENT_CARD = PaymentFragment.class.getName() + "DATA_PAYMENT_CARD";
    private static final String DATA_SHOW_CREDITOR = PaymentFragment.class.getName() + "DATA_SHOW_CREDITOR";
    private static final String DATA_ENTITY_KEY = PaymentFragment.class.getName() + "DATA_ENTITY_KEY";
    private static final String DATA_MODE = PaymentFragment.class.getName() + "DATA_MODE";
    /**
     * Working payment; null until it comes from the arguments, the saved state or the outbox
     * loader, and isLoaded reports true only once it is set. Most methods below read it without a
     * null check.
     */
    private OutboxDetailsPaymentCard paymentCard;
    private boolean showCreditor;
    private EditText senderAccountView;
    private EditText amountView;
    private EditText dateView;
    private EditText fromNoteView;
    private EditText toAccountView;
    private EditText kidView;
    private EditText receiptView;
    private EditText toNoteView;
    private CheckBox useCreditor;
    private TableRow kidLayoutView;
    private TableRow toNoteLayoutView;
    private TextView creditorNameTextView;
    private TextView creditorNameHelperTextView;
    private ProgressBar creditorNameHelperProgressBar;
    private View tableRowCreditor;
    /**
     * Id of the field last tapped, so its error can be cleared when the edited card returns; 0
     * until a field is tapped.
     */
    private int viewInFocus;
    private KidCallback callback;
    /**
     * Either the saved state or the arguments, as chosen in onActivityCreated; cancelEdit reads
     * the card to restore from here.
     */
    private Bundle bundle = null;

    /**
     * Menu item id of the last selected action; confirmationConfirmed uses it to resume after the
     * missing-message warning, and the menu progress indicator is shown on it.
     */
    private int currentAction;
    /**
     * Receiver number of the last creditor-name lookup, so refreshing the view with the same
     * number does not start another request; reset to empty when the helper row is hidden.
     */
    private String mLastCreditorId = "";

    /**
     * Blank payment in New mode.
     */
    public static PaymentFragment newInstance() {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_PAYMENT_CARD, OutboxDetailsPaymentCard.createNewPaymentObject());
        bundle.putSerializable(DATA_MODE, PaymentMode.New);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onActivityCreated reads this slot back with a cast to OutboxDetailsPaymentCard, so the
     * payment given here is expected to be one at runtime.
     */
    public static PaymentFragment newInstance(Payment<PaymentResourceCreditorPaymentCard> payment) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_PAYMENT_CARD, payment);
        bundle.putSerializable(DATA_MODE, PaymentMode.New);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores only the entity key and ReadOnly mode; with no card in the arguments, paymentCard
     * stays null until the loader from getTaskProvider delivers it.
     */
    public static PaymentFragment newInstance(OutboxPaymentListItem outboxPaymentListItem) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_ENTITY_KEY, (Serializable) outboxPaymentListItem.getEntityKey());
        bundle.putSerializable(DATA_MODE, PaymentMode.ReadOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the pay, outbox, edit, cancel and update actions to reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement KidCallback, or this cast fails while attaching; every editing
        // request, warning and result goes through it.
        callback = (KidCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.payment_no, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Views are looked up first because enableCreditor, reloadMode and init below all write to
        // them.
        setupViews();

        // Saved state wins over the arguments; on first creation there is none, so the arguments
        // are used. After a rotation the saved bundle holds the card and checkbox state written by
        // onSaveInstanceState.
        if (bundle == null) {
            bundle = getArguments();
        }
        this.bundle = bundle;
        if (paymentCard == null) { // loading payment or saved instance
            if (bundle != null) {
                paymentCard = (OutboxDetailsPaymentCard) bundle.getSerializable(DATA_PAYMENT_CARD);
                showCreditor = this.bundle.getBoolean(DATA_SHOW_CREDITOR);
            }
        }
        // In New mode a card is guaranteed: if neither source held one, a blank one is made. In
        // ReadOnly mode for an outbox item it stays null here for the loader to fill.
        if (getSerializable(DATA_MODE, this.bundle) == PaymentMode.New) {
            if (paymentCard == null) {
                paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
            }
        }
        // Restores the creditor checkbox and name row before the mode decides whether the creditor
        // section is shown at all.
        enableCreditor(showCreditor);
        reloadMode();
        init();
    }


    @Override
    public void onSaveInstanceState(Bundle stateToSave) {
        super.onSaveInstanceState(stateToSave);
        // Only the card and checkbox state are saved; the mode is kept in the fragment's
        // arguments, which the framework restores with the fragment.
        stateToSave.putSerializable(DATA_PAYMENT_CARD, paymentCard);
        stateToSave.putBoolean(DATA_SHOW_CREDITOR, showCreditor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of editing the card in PaymentEditActivity.
        if (requestCode == OutboxDetailsActivityNO.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The whole card is replaced by the edited one, not merged field by field.
                paymentCard = (OutboxDetailsPaymentCard) PaymentEditActivity.parsePayment(data);

                String creditorName = data.getStringExtra(PaymentEditActivity.DATA_CREDITOR_NAME_SHORT);
                String senderMessage = data.getStringExtra(PaymentEditActivity.DATA_DEBTOR_MESSAGE);
                // Clears the error on the field that opened the editor, since its value may now be
                // fixed.
                removeErrorOnTextView(viewInFocus);
                refreshView();

                // The sender note is rebuilt only when the editor returned a creditor name or a
                // sender message.
                if (!TextUtils.isEmpty(creditorName) || !TextUtils.isEmpty(senderMessage))
                    refreshNotes(creditorName, senderMessage);
            }
        } else if (requestCode == REQUEST_CREDITOR) {
            if (resultCode == Activity.RESULT_OK) {
                enableCreditor(false);
                // The extra is cast without a check to a creditor payment; its values are copied
                // into a fresh card.
                setOutboxPaymentDetailsPaymentCard((CreditorPayment<PaymentResourceCreditorPaymentCard>) data.getSerializableExtra(CreditorListActivity.DATA_CREDITOR));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Kept so the action can be resumed by confirmationConfirmed if the warning dialog
        // interrupts it.
        this.currentAction = item.getItemId();
        if (item.getItemId() == R.id.action_pay || item.getItemId() == R.id.action_confirm) {
            if (paymentCard != null && !hasErrors()) {
                // In New mode a payment with neither a KID nor a receiver message triggers a
                // warning instead of being sent.
                if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage()) && getMode() == PaymentMode.New) {
                    callback.onMessageToReceiverNotFilled(R.string.payment_receiverMessage_warning_title, R.string.payment_receiverMessage_warning_label);
                } else if (item.getItemId() == R.id.action_pay) {
                    payPayment();
                } else {
                    // action_confirm pays the stored outbox entry rather than sending the card as
                    // a new payment.
                    payFromOutbox();
                }
            }
        } else if (item.getItemId() == R.id.action_outbox) {
            if (paymentCard != null && !hasErrors()) {
                // Unlike the pay branch, this warning applies in every mode, not only New.
                if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage())) {
                    this.currentAction = item.getItemId();
                    callback.onMessageToReceiverNotFilled(R.string.payment_receiverMessage_warning_title, R.string.payment_receiverMessage_warning_label);
                } else {
                    putInOrUpdateExistingOutbox();
                }
            }
        } else if (item.getItemId() == R.id.action_edit) {
            // Edit mode enables the form but keeps the creditor-save section hidden, as reloadMode
            // shows.
            setMode(PaymentMode.Edit);
        } else if (item.getItemId() == R.id.action_cancel) {
            cancelEdit();
        } else if (item.getItemId() == R.id.action_update) {
            // Updating skips the missing-message warning and goes straight to saving once
            // validation passes.
            if (paymentCard != null && !hasErrors()) {
                putInOrUpdateExistingOutbox();
            }
        } else {
            // Unhandled items return false so other menu handlers can process them.
            return false;
        }
        return true;
    }

    /**
     * Must run after onCreateView, since every lookup goes through getView().
     */
    private void setupViews() {
        senderAccountView = (EditText) getView().findViewById(R.id.payment_sender_account);
        // TYPE_NULL keeps the soft keyboard away. Every field is edited in PaymentEditActivity,
        // which the click listener opens.
        senderAccountView.setInputType(InputType.TYPE_NULL);
        // Each field gets its own listener pair: the touch listener decides whether a tap shows an
        // error or passes through to the click that opens the editor.
        senderAccountView.setOnClickListener(new ClickListener());
        senderAccountView.setOnTouchListener(new TouchListener());
        amountView = (EditText) getView().findViewById(R.id.payment_amount);
        amountView.setInputType(InputType.TYPE_NULL);
        amountView.setOnClickListener(new ClickListener());
        amountView.setOnTouchListener(new TouchListener());
        dateView = (EditText) getView().findViewById(R.id.payment_date);
        dateView.setInputType(InputType.TYPE_NULL);
        dateView.setOnClickListener(new ClickListener());
        dateView.setOnTouchListener(new TouchListener());
        fromNoteView = (EditText) getView().findViewById(R.id.payment_from_note);
        fromNoteView.setInputType(InputType.TYPE_NULL);
        fromNoteView.setOnClickListener(new ClickListener());
        fromNoteView.setOnTouchListener(new TouchListener());
        toAccountView = (EditText) getView().findViewById(R.id.payment_to_account);
        toAccountView.setInputType(InputType.TYPE_NULL);
        toAccountView.setOnClickListener(new ClickListener());
        toAccountView.setOnTouchListener(new TouchListener());
        kidView = (EditText) getView().findViewById(R.id.payment_kid);
        kidView.setInputType(InputType.TYPE_NULL);
        kidView.setOnClickListener(new ClickListener());
        kidView.setOnTouchListener(new TouchListener());
        receiptView = (EditText) getView().findViewById(R.id.payment_receipt);
        receiptView.setInputType(InputType.TYPE_NULL);
        receiptView.setOnClickListener(new ClickListener());
        receiptView.setOnTouchListener(new TouchListener());
        toNoteView = (EditText) getView().findViewById(R.id.payment_to_note);
        toNoteView.setInputType(InputType.TYPE_NULL);
        toNoteView.setOnClickListener(new ClickListener());
        toNoteView.setOnTouchListener(new TouchListener());
        kidLayoutView = (TableRow) getView().findViewById(R.id.payment_kid_layout);
        toNoteLayoutView = (TableRow) getView().findViewById(R.id.payment_to_note_layout);
        creditorNameTextView = (TextView) findViewById(R.id.creditor_name);
        useCreditor = (CheckBox) getView().findViewById(R.id.payment_use_creditor);
        useCreditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking drops the creditor template from the card; checking attaches a new
                // empty template and asks the host to save a creditor with that template's current
                // values.
                if (!useCreditor.isChecked()) {
                    enableCreditor(false);
                    paymentCard.getCreditorResource().setCreditorTemplate(null);
                } else {
                    paymentCard.getCreditorResource().setCreditorTemplate(new CreditorEntityRequest());
                    callback.onSaveCreditor(paymentCard.getCreditorResource().getCreditorTemplate().getCreditorId(),
                            paymentCard.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(),
                            paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName());
                }
            }
        });

        EditText creditorName = (EditText) getView().findViewById(R.id.creditor_name);
        creditorName.setInputType(InputType.TYPE_NULL);
        creditorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the creditor editor with the template's ids and the name shown on screen;
                // the trailing true is passed through to the host as it stands.
                callback.onEditCreditor(paymentCard.getCreditorResource().getCreditorTemplate().getCreditorId(),
                        paymentCard.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(),
                        getCreditorName(), true);
            }
        });

        creditorNameHelperTextView = (TextView) findViewById(R.id.creditor_name_helper);
        creditorNameHelperProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleCreditorName);
        tableRowCreditor = findViewById(R.id.tableRow_creditor);
    }

    /**
     * Does nothing while the card is null, which is the case for an outbox item still loading.
     */
    private void init() {
        if (paymentCard != null) {
            setVisibilityForSpecialItems();
            refreshView();
        }
    }

    /**
     * Copies every card value into its field; requires a non-null card.
     */
    private void refreshView() {

        // An empty debtor id shows as empty text instead of being passed to the formatter.
        senderAccountView.setText(TextUtils.isEmpty(paymentCard.getDebtorResource().getId()) ? ""
                : AccountFormatter.getAccountText(paymentCard.getDebtorResource().getId()));
        amountView.setText(getBankConfiguration().formatAmount(paymentCard.getAmount(), false));
        dateView.setText(getBankConfiguration().formatDate(paymentCard.getPaymentDate()));
        fromNoteView.setText(paymentCard.getDebtorResource().getMessage());
        // The receiver field shows the creditor's name when known, otherwise the formatted account
        // number.
        toAccountView.setText(TextUtils.isEmpty(paymentCard.getCreditorResource().getCreditorName()) ? AccountFormatter.getAccountText(paymentCard.getCreditorResource().getId())
                : paymentCard.getCreditorResource().getCreditorName());
        // Without a receipt choice the field is not written and keeps its previous text.
        if (paymentCard.getCreditorResource().getReceiptChoice() != null) {
            receiptView.setText(paymentCard.getCreditorResource().getReceiptChoice().getTextId());
        }
        // Row visibility is recomputed from the card before the KID and note texts are filled in.
        setVisibilityForSpecialItems();
        kidView.setText(paymentCard.getCreditorResource().getDebtorIdentifier());
        toNoteView.setText(paymentCard.getCreditorResource().getMessage());
        // May start a lookup of the receiver's name, depending on the receiver number and whether
        // a name is already known.
        showCreditorHelper(paymentCard.getCreditorResource().getId(), paymentCard.getCreditorResource().getCreditorType());
    }

    /**
     * Sets the sender note from the edit result, or builds a default one from the receiver account
     * and name when no message came back.
     */
    private void refreshNotes(String creditorName, String senderMessage) {

        if (TextUtils.isEmpty(senderMessage)) {
            String accountId = paymentCard.getCreditorResource().getId();
            // Both values are checked against null and against the literal text "null"; for
            // account "12345678903" and name "Shop" the note becomes "12345678903, Shop".
            if (creditorName != null && !creditorName.equals("null") && accountId != null && !accountId.equals("null")) {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(accountId).append(", ").append(creditorName);
                senderMessage = messageBuilder.toString();
            }
        }

        // A Boolean tag of true on the sender-note field marks the note as overridden, and it is
        // then left unchanged; no tag counts as false.
        boolean overridden = (fromNoteView.getTag() != null) ? (Boolean) fromNoteView.getTag() : false;
        if (!overridden && senderMessage != null) {

            // Notes longer than the configured maximum are cut; with a maximum of 20, a
            // 30-character note keeps its first 20 characters.
            int maxLength = getResources().getInteger(R.integer.payment_message_max);
            if (senderMessage.length() > maxLength) {
                senderMessage = senderMessage.substring(0, maxLength);
            }
            paymentCard.getDebtorResource().setMessage(senderMessage);
            fromNoteView.setText(senderMessage);
        }
    }

    /**
     * A KID hides the receiver-note row; with neither KID nor message both rows show so the user
     * can choose; with only a message the KID row hides. The three branches cover every case.
     */
    private void setVisibilityForSpecialItems() {
        if (!TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier())) {
            kidLayoutView.setVisibility(View.VISIBLE);
            toNoteLayoutView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier())
                && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage())) {
            kidLayoutView.setVisibility(View.VISIBLE);
            toNoteLayoutView.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(paymentCard.getCreditorResource().getDebtorIdentifier())) {
            kidLayoutView.setVisibility(View.GONE);
            toNoteLayoutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears every error, then runs all checks so each failing field gets its own error, and
     * finally focuses the first failing field in check order.
     */
    @Override
    public boolean hasErrors() {
        removeAllErrors();

        boolean hasErrors = false;
        int viewToFocus = 0;
        // debit accountno must be defined
        if (getMode() == PaymentMode.New && TextUtils.isEmpty(paymentCard.getDebtorResource().getId())) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_sender_account);
            setErrorOnTextView(R.id.payment_sender_account, R.string.payment_debitAccountNotDefined_error);
            hasErrors = true;
        }

        // amount must be more than zero
        long amount = paymentCard.getAmount().getValue();
        if (amount <= 0) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_amount);
            setErrorOnTextView(R.id.payment_amount, R.string.payment_amountTooSmall_error);
            hasErrors = true;
        }

        // amount exceeds pay limit
        if (!AbstractService.getSessionHandler().validateAmount(amount)) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_amount);
            setErrorOnTextView(R.id.payment_amount, R.string.payment_amountExceedsPaylimit_error);
            hasErrors = true;
        }
        // amount too big when the agreement configuration is known
        if (getMobilbankApplication().getAgreementConfiguration() != null && !AbstractService.getSessionHandler().validateAmount(amount)) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_amount);
            setErrorOnTextView(R.id.payment_amount, R.string.payment_amountTooBig_error);
            hasErrors = true;
        }
        // valid date
        if (paymentCard.getPaymentDate() != null && !BankDayService.getBankDaysHandler().isValid(paymentCard.getPaymentDate())) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_date);
            setErrorOnTextView(R.id.payment_date, R.string.app_datepicker_NonBankday_error);
            hasErrors = true;
        }
        // creditorno must be defined
        if (getMode() == PaymentMode.New && TextUtils.isEmpty(paymentCard.getCreditorResource().getId())) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_to_account);
            setErrorOnTextView(R.id.payment_to_account, R.string.payment_creditAccountNo_error);
            hasErrors = true;
        }

        // The KID is checked only when the KID row is shown alone, which
        // setVisibilityForSpecialItems does when a KID is set.
        if (getMode() == PaymentMode.New && kidLayoutView.getVisibility() == View.VISIBLE && toNoteLayoutView.getVisibility() == View.GONE) {
            // Fails when the OCR length is invalid and there is no receiver message to fall back
            // on.
            if (!CreditorType.KID.isOcrLengthValid(paymentCard.getCreditorResource().getDebtorIdentifier()) && TextUtils.isEmpty(paymentCard.getCreditorResource().getMessage())) {
                viewToFocus = isFirstError(viewToFocus, R.id.payment_kid);
                setErrorOnTextView(R.id.payment_kid, R.string.payment_kid_error);
                hasErrors = true;
            }
        }
        // receipt indicator
        if (getMode() == PaymentMode.New && paymentCard.getCreditorResource().getReceiptChoice() == null) {
            viewToFocus = isFirstError(viewToFocus, R.id.payment_receipt);
            setErrorOnTextView(R.id.payment_receipt, R.string.payment_receipt_error);
            hasErrors = true;
        }

        // 0 means no check failed. setErrorOnTextView focuses each failing field in turn, so this
        // moves focus back to the first.
        if (viewToFocus != 0) {
            EditText focusMe = (EditText) getView().findViewById(viewToFocus);
            // Touch focus has to be turned back on, since TouchListener turns it off on plain
            // taps.
            focusMe.setFocusableInTouchMode(true);
            focusMe.requestFocus();
        }

        return hasErrors;
    }

    /**
     * The tag marks the field as having an error so TouchListener's next tap on it shows the error
     * instead of opening the editor.
     */
    private void setErrorOnTextView(int id, int error) {
        EditText toError = (EditText) getView().findViewById(id);
        toError.requestFocus();
        toError.setTag("hasError");
        toError.setError(getString(error));
    }

    /**
     * The null check allows any id, including viewInFocus while it is still 0.
     */
    private void removeErrorOnTextView(int id) {
        EditText toError = (EditText) getView().findViewById(id);
        if (toError != null) {
            toError.setTag(null);
            toError.setError(null);
        }
    }

    /**
     * Covers every field hasErrors can mark, plus the receiver note.
     */
    private void removeAllErrors() {
        removeErrorOnTextView(R.id.payment_sender_account);
        removeErrorOnTextView(R.id.payment_amount);
        removeErrorOnTextView(R.id.payment_date);
        removeErrorOnTextView(R.id.payment_to_account);
        removeErrorOnTextView(R.id.payment_kid);
        removeErrorOnTextView(R.id.payment_to_note);
        removeErrorOnTextView(R.id.payment_receipt);
    }

    @Override
    public void cancel() {
        // do nothing here..
    }

    @Override
    public void edit() {
        // do nothing here..
    }

    @Override
    public boolean getInvoice() {
        return false;
    }

    /**
     * Called once a duplicate has been confirmed: the card carries the confirmation and the direct
     * payment is sent again.
     */
    public void duplicateConfirmedPay() {
        paymentCard.setDuplicateConfirmed(true);
        payPayment();
    }

    // execute the actual payment to the bank
    private void payPayment() {
        // Ignores a second submit while a request is running.
        if (isRunning())
            return;
        running();
        // The creditor type is forced to KID before the card is converted for sending.
        paymentCard.getCreditorResource().setCreditorType(CreditorType.KID);
        // The form is locked while the request runs.
        setMode(PaymentMode.ReadOnly);
        showMenuProgressIndicator(currentAction);

        TransferService.createPayment(new AbstractTransactionResponseListener(this) {

            @Override
            public void success(StatusMessage statusMessage) {
                // After success the form starts over with a blank card, ready for the next
                // payment.
                resetDataSet();
                callback.onPaymentSucceeded();
            }

            @Override
            public void apiException(RestApiException exception) {
                SharedPaymentApiExceptionWrapper sharedPaymentApiExceptions = new SharedPaymentApiExceptionWrapper(exception);
                switch (sharedPaymentApiExceptions.getApiExceptionType()) {
                    // The bank wants the duplicate confirmed; false tells the host this came from
                    // direct payment, while the outbox path passes true.
                    case DUPLICATE_CONFIRMATION_NEEDED:
                        callback.duplicateConfirmationNeeded(sharedPaymentApiExceptions.getSharedPaymentExceptionMessage(), false);
                        break;
                    default:
                        super.apiException(exception);
                }
            }

            @Override
            public void done() {
                super.done();
                // The mode returns to New and the running flag clears, so the form is editable
                // again.
                setMode(PaymentMode.New);
                stopped();
                hideMenuProgressIndicator();
            }

        }, PaymentObjectMapper.convertToPaymentCard(paymentCard));
    }

    /**
     * Resubmits the outbox save with the duplicate confirmation on the card.
     */
    @Override
    public void duplicateConfirmed() {
        paymentCard.setDuplicateConfirmed(true);
        putInOrUpdateExistingOutbox();
    }

    @Override
    public void duplicateConfirmationCancelled() {
        // Clears the flag so a later submit asks again.
        paymentCard.setDuplicateConfirmed(false);
    }

    /**
     * Creates an outbox entry when the card has no entity key and updates the existing one
     * otherwise.
     */
    private void putInOrUpdateExistingOutbox() {
        if (isRunning())
            return;
        running();
        paymentCard.getCreditorResource().setCreditorType(CreditorType.KID);
        showMenuProgressIndicator(currentAction);
        setMode(PaymentMode.ReadOnly);

        AbstractResponseListener<Void> responseListener = new AbstractResponseListener<Void>(this) {

            @Override
            public void error(NetworkError networkError, Void emptyResource) {
                super.error(networkError, emptyResource);
                callback.onFailed();
            }

            @Override
            public void success(Void entity) {
                // The message differs for a new entry and an updated one, chosen by whether the
                // card has an entity key.
                callback.onPaymentOrTransferToOutboxSucceeded(paymentCard.getEntityKey() == null ? R.string.giro_toOutbox_label :
                        R.string.giro_toOutboxUpdate_label);
            }

            @Override
            public void apiException(RestApiException e) {
                SharedPaymentApiExceptionWrapper sharedPaymentApiExceptions = new SharedPaymentApiExceptionWrapper(e);
                switch (sharedPaymentApiExceptions.getApiExceptionType()) {
                    case DUPLICATE_CONFIRMATION_NEEDED:
                        callback.duplicateConfirmationNeeded(sharedPaymentApiExceptions.getSharedPaymentExceptionMessage(), true);
                        break;
                    // A failed creditor-template save does not fail the payment; it is reported as
                    // the same success.
                    case CREDITOR_SAVE_FAILED:
                        // ignore template errors and close as normal.
                        callback.onPaymentOrTransferToOutboxSucceeded(paymentCard.getEntityKey() == null ? R.string.giro_toOutbox_label :
                                R.string.giro_toOutboxUpdate_label);
                        break;
                    default:
                        super.apiException(e);
                }
            }

            @Override
            public void done() {
                setMode(PaymentMode.New);
                hideMenuProgressIndicator();
                stopped();
            }
        };

        // New entries are converted before sending; updates send the card itself.
        if (paymentCard.getEntityKey() == null) {
            OutboxService.createPayment(PaymentObjectMapper.convertToPaymentCard(paymentCard), responseListener);
        } else {
            OutboxService.updateExistingPayment(paymentCard, responseListener);
        }
    }

    @Override
    public void startAddToOutbox() {
    }

    //    execute the actual payment from the outbox to the bank
    @Override
    public void payFromOutbox() {
        if (isRunning())
            return;
        running();
        setMode(PaymentMode.ReadOnly);
        // Uses the screen's progress indicator rather than the menu one.
        showProgressIndicator();
        // The entity key is read from the card in the arguments, not from paymentCard; the outbox
        // loader stores the loaded card there, so this refers to the stored entry.
        OutboxService.payPayments(new Object[]{((OutboxDetailsPaymentCard) getArguments()
                .getSerializable(DATA_PAYMENT_CARD)).getEntityKey()}, new AbstractTransactionResponseListener(this) {

            @Override
            public void error(
                    NetworkError networkError,
                    StatusMessage emptyResource) {
                super.error(networkError, emptyResource);
                callback.onFailed();
            }

            @Override
            public void success(
                    StatusMessage statusMessage) {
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

    @Override
    public void deleteFromOutbox() {
    }

    @Override
    public void pay() {
    }

    /**
     * Resumes the action the warning interrupted; other action ids do nothing here.
     */
    protected void confirmationConfirmed() {
        if (currentAction == R.id.action_pay) {
            payPayment();
        } else if (currentAction == R.id.action_outbox) {
            putInOrUpdateExistingOutbox();
        }
    }

    /**
     * Unchecks the creditor option and starts over with a blank card.
     */
    private void resetDataSet() {
        enableCreditor(false);
        paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
        refreshView();
    }

    /**
     * resetDataSet clears the creditor option and view first; the blank card it creates is then
     * replaced by the one given.
     */
    public void setOutboxPaymentDetailsPaymentCard(OutboxDetailsPaymentCard paymentCard) {
        resetDataSet();
        this.paymentCard = paymentCard;
        removeAllErrors();
        refreshView();
    }

    /**
     * Copies the chosen payment into the fresh blank card; a missing amount becomes 0, which
     * hasErrors rejects.
     */
    public void setOutboxPaymentDetailsPaymentCard(CreditorPayment<PaymentResourceCreditorPaymentCard> payment) {
        resetDataSet();
        paymentCard.setDebtorResource(payment.getDebtorResource());
        paymentCard.setCreditorResource(payment.getCreditorResource());
        paymentCard.getCreditorResource().setCreditorTemplate(payment.getCreditorResource().getCreditorTemplate());
        paymentCard.setPaymentDate(payment.getPaymentDate());
        paymentCard.setAmount((payment.getAmount() != null) ? payment.getAmount() : new Amount(0));
        removeAllErrors();
        refreshView();
    }

    @Override
    protected TaskProvider<Void, OutboxDetailsPaymentCard> getTaskProvider() {
        // A loader is provided only for outbox items opened by entity key; otherwise null is
        // returned.
        final Serializable entityId = getArguments().getSerializable(DATA_ENTITY_KEY);
        if (entityId != null) {
            return new TaskProvider<Void, OutboxDetailsPaymentCard>() {
                @Override
                public AbstractAsync.AsyncTaskWrapper<Void, OutboxDetailsPaymentCard> loadData(AbstractResponseListener<OutboxDetailsPaymentCard> responseListener) {
                    return OutboxService.getUnsignedEpayment(entityId, responseListener);
                }

                @Override
                public void dataLoaded(OutboxDetailsPaymentCard outboxDetailsPaymentCard) {
                    // A result that arrives after the fragment is detached, or an empty result,
                    // only logs a warning.
                    if (outboxDetailsPaymentCard != null && isAdded()) {
                        paymentCard = outboxDetailsPaymentCard;
                        // Stored in the arguments so payFromOutbox finds the entity key there, and
                        // so cancelEdit can restore it when this.bundle is the arguments bundle.
                        getArguments().putSerializable(DATA_PAYMENT_CARD, paymentCard);
                        init();
                    } else {
                        Log.w(TAG, "An error occured trying to retrieve outboxdetails");
                    }
                }
            };
        } else {
            return null;
        }
    }

    @Override
    protected boolean isLoaded() {
        // True once a card is present, whether loaded, restored or created.
        return paymentCard != null;
    }


    /**
     * Maps the tapped field to the editor page that opens first; ids not listed open the
     * sender-account page.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            PaymentEditActivity.Page initPage = PaymentEditActivity.Page.SENDER_ACCOUNT;

            if (view.getId() == R.id.payment_sender_account) {
                initPage = PaymentEditActivity.Page.SENDER_ACCOUNT;
            } else if (view.getId() == R.id.payment_amount) {
                initPage = PaymentEditActivity.Page.AMOUNT;
            } else if (view.getId() == R.id.payment_date) {
                initPage = PaymentEditActivity.Page.TRANSFER_DATE;
            } else if (view.getId() == R.id.payment_from_note) {
                initPage = PaymentEditActivity.Page.SENDER_MESSAGE;
            } else if (view.getId() == R.id.payment_to_account) {
                initPage = PaymentEditActivity.Page.RECEIVER_ACCOUNT;
            } else if (view.getId() == R.id.payment_kid) {
                initPage = PaymentEditActivity.Page.KID;
            } else if (view.getId() == R.id.payment_receipt) {
                initPage = PaymentEditActivity.Page.RECEIPT;
            } else if (view.getId() == R.id.payment_to_note) {
                initPage = PaymentEditActivity.Page.RECEIVER_MESSAGE;
            }

            // Remembered so onActivityResult can clear this field's error.
            viewInFocus = view.getId();
            callback.onEditPayment(paymentCard, initPage);
        }
    }

    /**
     * A tap on a field without an error tag, or one already focused, returns false so the click
     * listener opens the editor. A tagged field that isn't focused only takes focus and consumes
     * the touch: the first tap shows the error and the second opens the editor.
     */
    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view.getTag() == null || view.isFocused()) {
                view.setFocusableInTouchMode(false);
                return false;
            }
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            return true;
        }
    }

    /**
     * Fills the card's creditor template and shows the name; the template must already exist, as
     * checking the box creates one.
     */
    void creditorChosen(long creditorId, long creditorPaymentId, String creditorName) {
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorId(creditorId);
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorName(creditorName);
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorPaymentId(creditorPaymentId);
        creditorNameTextView.setText(creditorName);
        enableCreditor(true);
    }

    /**
     * An empty name means no creditor was chosen yet, so the option is unchecked and the template
     * dropped; an existing choice is kept.
     */
    void creditorCancelled() {
        if (getCreditorName().length() == 0) {
            enableCreditor(false);
            paymentCard.getCreditorResource().setCreditorTemplate(null);
        }
    }

    /**
     * Keeps the field, the checkbox and the name row in step; turning off also clears the name,
     * which getCreditorName then reads as empty.
     */
    private void enableCreditor(boolean showCreditor) {
        this.showCreditor = showCreditor;
        if (!showCreditor) {
            creditorNameTextView.setText("");
        }
        useCreditor.setChecked(showCreditor);
        findViewById(R.id.payment_creditor_name).setVisibility(showCreditor ? View.VISIBLE : View.GONE);
    }

    /**
     * Discards edits by restoring the card held in this.bundle and returning to ReadOnly.
     */
    public void cancelEdit() {
        setOutboxPaymentDetailsPaymentCard((OutboxDetailsPaymentCard) bundle.getSerializable(DATA_PAYMENT_CARD));
        setMode(PaymentMode.ReadOnly);
    }

    /**
     * The mode is written to the arguments so it survives recreation and getMode reads it from
     * there.
     */
    public void setMode(PaymentMode mode) {
        getArguments().putSerializable(DATA_MODE, mode);
        reloadMode();
    }

    public PaymentMode getMode() {
        return (PaymentMode) getArguments().getSerializable(DATA_MODE);
    }

    /**
     * ReadOnly disables the form and hides the creditor-save section; New enables both; Edit
     * enables the form but keeps the section hidden.
     */
    private void reloadMode() {
        switch (getMode()) {
            case ReadOnly:
                enableForm(getView().findViewById(R.id.container), false);
                findViewById(R.id.payment_creditor_layout).setVisibility(View.GONE);
                break;
            case New:
                enableForm(getView().findViewById(R.id.container), true);
                findViewById(R.id.payment_creditor_layout).setVisibility(View.VISIBLE);
                break;
            case Edit:
                enableForm(getView().findViewById(R.id.container), true);
                findViewById(R.id.payment_creditor_layout).setVisibility(View.GONE);
                break;
        }
    }

    private String getCreditorName() {
        return creditorNameTextView.getText().toString();
    }

    @Override
    protected boolean handleOnBackPressed() {
        // Back in Edit mode cancels the edit instead of leaving the screen.
        if (getMode() == PaymentMode.Edit) {
            cancelEdit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the receiver's name when there is a receiver number but no creditor name, and skips
     * the request when the number equals the last one looked up.
     */
    private void showCreditorHelper(String recieverNumber, CreditorType creditorType) {
        if (!TextUtils.isEmpty(recieverNumber) && (TextUtils.isEmpty(paymentCard.getCreditorResource().getCreditorName()))) {
            if (!mLastCreditorId.equals(recieverNumber)) {
                mLastCreditorId = recieverNumber;
                tableRowCreditor.setVisibility(View.VISIBLE);
                creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
                creditorNameHelperTextView.setVisibility(View.GONE);
                creditorNameHelperTextView.setText("");
                // Dots are stripped from the formatted number before the request, so
                // "1234.56.78903" is sent as "12345678903".
                recieverNumber = AccountFormatter.getAccountText(recieverNumber).replaceAll("\\.", "");

                AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this) {
                    @Override
                    public void success(CreditorInfo creditorInfo) {
                        // The result or the error message shows in the helper row; the spinner is
                        // hidden in done.
                        creditorNameHelperTextView.setText(creditorInfo.getName());
                        creditorNameHelperTextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void error(NetworkError networkError, CreditorInfo creditorInfo) {
                        creditorNameHelperTextView.setText(networkError.getMessage());
                        creditorNameHelperTextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void done() {
                        creditorNameHelperProgressBar.setVisibility(View.GONE);
                    }
                }, recieverNumber, null);
            }

        } else {
            // Reset so the same number is looked up again once it reappears.
            mLastCreditorId = "";
            creditorNameHelperTextView.setText("");
            tableRowCreditor.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first failing field: with amount and date errors the result stays the amount
     * field.
     */
    private int isFirstError(int viewToFocus, int id) {
        if (viewToFocus == 0) {
            viewToFocus = id;
        }
        return viewToFocus;
    }
}
