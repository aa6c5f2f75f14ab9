/*
 * Builds and shows the SE giro form for a creditor-card payment: a sender block, a receiver
 * account formatted by its creditor type, an OCR field and a receiver message. It can also open an
 * attached e-payment invoice in a web view. The factories put either an outbox entity key, or a
 * new payment with its edit mode, into the arguments. updateMode and refreshView use the views
 * bound in onActivityCreated with no null checks. Whether the payment data has an invoice decides,
 * through isInvoice, which receiver fields stay editable. refreshView ends in showCreditorHelper,
 * which remembers the last account and type so the name lookup runs only when either changes.
 */
package dk.daldelia.android.payment.giro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * SE giro.
 * Input fields are sender account, amount, date, sender message, receiver account, OCR and receiver message.
 */
public class GiroFragmentSE extends AbstractGiroFragment {

    private EditText amountView, dateView, senderMsgView, senderAccountView;
    private EditText receiverAccountView;
    private EditText receiverOcrView;
    private EditText receiverMsgView;
    private ProgressBar creditorNameHelperProgressBar;
    private TextView creditorNameHelperTextView;
    /**
     * Last account sent for a name lookup. It is reset to the empty string and never to null,
     * because showCreditorHelper calls equals on it.
     */
    private String mLastCreditorId = "";
    /**
     * Type sent with that lookup. It is stored in the same step as mLastCreditorId and is null
     * only until the first lookup.
     */
    private CreditorType mLastCreditorType;
    /**
     * Row holding the creditor-name helper; it is hidden whenever no lookup applies.
     */
    private View tableRowCreditor;

    public static GiroFragmentSE newInstance(OutboxPaymentListItem item) {
        GiroFragmentSE fragment = new GiroFragmentSE();
        fragment.setArguments(getBundle(item.getEntityKey()));
        return fragment;
    }

    /**
     * Starts a new payment in New mode. An empty sender falls back to the default payment account
     * id and its account object if a default exists; a given sender sets only the id.
     */
    public static GiroFragmentSE newInstance(String accountFrom) {
        Payment<PaymentResourceCreditorPaymentCard> paymentResourceCreditorPaymentCardPayment = OutboxDetailsPaymentCard.createNewPaymentObject();
        if (TextUtils.isEmpty(accountFrom)) {
            String defaultPaymentAccountId = AccountService.getDefaultPaymentAccountId();
            if (!TextUtils.isEmpty(defaultPaymentAccountId)) {
                paymentResourceCreditorPaymentCardPayment.getDebtorResource().setId(defaultPaymentAccountId);
                paymentResourceCreditorPaymentCardPayment.getDebtorResource().setAccount(AccountService.getAccountById(defaultPaymentAccountId));
            }
        } else {
            paymentResourceCreditorPaymentCardPayment.getDebtorResource().setId(accountFrom);
        }
        return newInstance(paymentResourceCreditorPaymentCardPayment, EditMode.New);
    }

    private static GiroFragmentSE newInstance(final Payment<PaymentResourceCreditorPaymentCard> payment, final EditMode editMode) {
        final GiroFragmentSE giroFragmentSE = new GiroFragmentSE();
        final Bundle bundle = AbstractGiroFragment.getBundle(payment, editMode);
        giroFragmentSE.setArguments(bundle);
        return giroFragmentSE;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        return inflater.inflate(R.layout.giro_se, container, false);
    }

    @Override
    protected void onActivityCreated() {
        senderAccountView = setupEditText(R.id.giro_from_account, GiroPage.SENDER_ACCOUNT);
        amountView = setupEditText(R.id.giro_amount, GiroPage.AMOUNT);
        dateView = setupEditText(R.id.giro_date, GiroPage.DATE);
        senderMsgView = setupEditText(R.id.giro_from_note, GiroPage.SENDER_MESSAGE);
        receiverAccountView = setupEditText(R.id.giro_receiver_account, GiroPage.RECEIVER_ACCOUNT);
        receiverOcrView = setupEditText(R.id.giro_ocr, GiroPage.RECEIVER_OCR);
        receiverMsgView = setupEditText(R.id.giro_to_note, GiroPage.RECEIVER_MESSAGE);
        creditorNameHelperTextView = (TextView) findViewById(R.id.creditor_name_helper);
        creditorNameHelperProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleCreditorName);
        tableRowCreditor = findViewById(R.id.tableRow_creditor);
    }

    /**
     * Sender fields follow only the mode. Receiver account and OCR are also locked for invoice
     * payments, and the message field follows enableRecipientMessageView.
     */
    @Override
    protected void updateMode(final EditMode editMode) {
        super.updateMode(editMode);
        OutboxDetailsPaymentCard paymentData = getPaymentData();
        senderAccountView.setEnabled(editMode != EditMode.ReadOnly);
        amountView.setEnabled(editMode != EditMode.ReadOnly);
        dateView.setEnabled(editMode != EditMode.ReadOnly);
        senderMsgView.setEnabled(editMode != EditMode.ReadOnly);
        receiverAccountView.setEnabled(editMode != EditMode.ReadOnly && !isInvoice());
        receiverOcrView.setEnabled(editMode != EditMode.ReadOnly && !isInvoice());
        receiverMsgView.setEnabled(enableRecipientMessageView(editMode, paymentData));
    }

    /**
     * True only when payment data exists and has an invoice attached.
     */
    private boolean isInvoice() {
        OutboxDetailsPaymentCard paymentData = getPaymentData();
        return paymentData != null && paymentData.getInvoice() != null;
    }

    /**
     * Editable unless ReadOnly, and for an invoice only while the creditor has no debtor
     * identifier. For example, an invoice with an OCR locks the message, while an invoice without
     * one leaves it open.
     */
    private boolean enableRecipientMessageView(final EditMode editMode, OutboxDetailsPaymentCard outboxDetailsPaymentCard) {
        if (outboxDetailsPaymentCard == null) {
            outboxDetailsPaymentCard = new OutboxDetailsPaymentCard();
        }

        return editMode != EditMode.ReadOnly
                && (!isInvoice() || TextUtils.isEmpty(outboxDetailsPaymentCard.getCreditorResource().getDebtorIdentifier()));

    }

    @Override
    protected void refreshView(final Payment<PaymentResourceCreditorPaymentCard> payment, final EditMode editMode) {
        super.refreshView(payment, editMode);

        // The sender fields are filled only when a debtor resource exists; otherwise they keep
        // their earlier text.
        if (payment.getDebtorResource() != null) {
            final String accountFromText = AccountFormatter.getAccountText(payment.getDebtorResource().getId());
            senderAccountView.setText(accountFromText);
            senderMsgView.setText(payment.getDebtorResource().getMessage());
        }

        amountView.setText(getBankConfiguration().formatAmount(payment.getAmount(), true));
        dateView.setText(getBankConfiguration().formatDate(payment.getPaymentDate()));

        PaymentResourceCreditorPaymentCard creditorPaymentCard = payment.getCreditorResource();
        CreditorType creditorType = creditorPaymentCard.getCreditorType();
        String id = creditorPaymentCard.getId();
        // The account text is formatted by its creditor type. With either the type or the id
        // missing, the field is emptied instead.
        final String receiverAccountText = creditorType!= null && id != null ? creditorType.formatAccount(id) : "";
        receiverAccountView.setText(receiverAccountText);
        receiverOcrView.setText(payment.getCreditorResource().getDebtorIdentifier());
        receiverMsgView.setText(payment.getCreditorResource().getMessage());
        // OCR and message exclude each other: the note row shows only while the OCR is empty, and
        // the OCR row only while the message is empty. Both empty shows both rows; a payment
        // holding both hides both.
        findViewById(R.id.giro_to_note_layout).setVisibility(TextUtils.isEmpty(payment.getCreditorResource().getDebtorIdentifier()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.giro_ocr_layout).setVisibility(TextUtils.isEmpty(payment.getCreditorResource().getMessage()) ? View.VISIBLE : View.GONE);

        // Runs on every refresh; the helper fetches only when the account or type has changed.
        showCreditorHelper(payment.getCreditorResource().getId(), payment.getCreditorResource().getCreditorType());
    }

    @Override
    protected Validator getValidator(EditMode editMode) {
        return ValidateGiroSE.getGiroValidator(editMode);
    }

    /**
     * Opens the payment's invoice in a web view and returns true once a request has started. It
     * returns false when there is no invoice or a request is already running. The web view is
     * configured from the response's link and ticket, with the creditor name.
     */
    @Override
    public boolean getInvoice() {
        // The isRunning check keeps a second call from starting a parallel request while the
        // progress indicator is up.
        if (!isRunning() && getPaymentData().getInvoice() != null) {
            runAndShowProgressIndicator();
            OutboxService.getEpaymentInvoice(getPaymentData().getInvoice().getInvoidId(), new AbstractResponseListener<EPaymentInvoiceLinkResponse>(this) {

                @Override
                public void success(EPaymentInvoiceLinkResponse ePaymentInvoiceLinkResponse) {
                    Intent launcherIntent = WebViewActivity.getLauncherIntent(getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(ePaymentInvoiceLinkResponse.getLink(), getPaymentData().getCreditorResource().getCreditorName(), ePaymentInvoiceLinkResponse.getTicket()));
                    startActivity(launcherIntent);
                }

                @Override
                public void error(NetworkError networkError, EPaymentInvoiceLinkResponse response) {
                    super.error(networkError, response);
                }

                @Override
                public void done() {
                    // The base done runs first, then the progress indicator started above is
                    // hidden.
                    super.done();
                    stopAndHideProgressIndicator();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * An empty id or a missing type hides the creditor row and clears the last id.
     */
    private void showCreditorHelper(final String creditorId, final CreditorType creditorType) {
        if (TextUtils.isEmpty(creditorId) || creditorType == null) {
            creditorNameHelperTextView.setText("");
            tableRowCreditor.setVisibility(View.GONE);
            mLastCreditorId = "";
        }
        else if (!mLastCreditorId.equals(creditorId) || !mLastCreditorType.equals(creditorType)) {
            mLastCreditorId = creditorId;
            mLastCreditorType = creditorType;
            // Shows the row with its spinner; the old name is hidden and emptied until the
            // response arrives.
            tableRowCreditor.setVisibility(View.VISIBLE);
            creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
            creditorNameHelperTextView.setVisibility(View.GONE);
            creditorNameHelperTextView.setText("");
            // Unlike the other giro form, the type is sent by name() rather than getValue().
            AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this) {
                @Override
                public void success(CreditorInfo entity) {
                    creditorNameHelperTextView.setText(entity.getName());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(NetworkError networkError, CreditorInfo entity) {
                    // A failure shows the network error message in place of the name.
                    creditorNameHelperTextView.setText(networkError.getMessage());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void done() {
                    creditorNameHelperProgressBar.setVisibility(View.GONE);
                }
            }, creditorId, creditorType.name());
        }
    }
}
