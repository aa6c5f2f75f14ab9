/*
 * Builds and shows the giro form for one creditor-card payment. It fills eight input fields from
 * the payment and looks up the creditor name once a receiver account is known. The static
 * factories put either an outbox entity key, or a new payment with its edit mode, into the
 * fragment arguments. onActivityCreated binds the views, and updateMode and refreshView then use
 * them with no null checks. refreshView ends in showCreditorHelper, which remembers the last
 * account it looked up in mLastCreditorId, so repeated refreshes with the same account do not
 * repeat the network lookup.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * Giro payment form with sender account, giro type, reference number, receiver account, amount, date
 * and sender and receiver messages. The creditor name is looked up once the receiver account passes
 * the modulo 11 check.
 */
public class GiroFragment extends AbstractGiroFragment {

    private EditText giroReceiverAccount;
    private EditText giroTypeView, senderAccountView, amountView, dateView, senderMsgView, receiverMsgView, giroReferanceNo;
    private ProgressBar creditorNameHelperProgressBar;
    private TextView creditorNameHelperTextView;
    /**
     * Last receiver account sent for a name lookup. It starts empty and is set to null after an
     * empty or invalid account, so the next valid account always differs and triggers a lookup.
     */
    private String mLastCreditorId = "";

    /**
     * Opens an existing outbox payment; only its entity key goes into the arguments.
     */
    public static GiroFragment newInstance(OutboxPaymentListItem item) {
        GiroFragment fragment = new GiroFragment();
        fragment.setArguments(getBundle(item.getEntityKey()));
        return fragment;
    }

    /**
     * Starts a new payment in New mode. With no sender given, the default payment account id and
     * its account object are filled in when a default exists; otherwise the sender stays unset. A
     * given sender sets only the id, not the account object.
     */
    public static GiroFragment newInstance(String accountFrom) {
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

    private static GiroFragment newInstance(final Payment<PaymentResourceCreditorPaymentCard> payment, final EditMode editMode) {
        final GiroFragment giroFragment = new GiroFragment();
        final Bundle bundle = AbstractGiroFragment.getBundle(payment, editMode);
        giroFragment.setArguments(bundle);
        return giroFragment;
    }

    /**
     * Returns false without any request; unlike the SE form, this form opens no invoice.
     */
    @Override
    public boolean getInvoice() {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        return inflater.inflate(R.layout.giro, container, false);
    }

    /**
     * Binds each input to its page constant through setupEditText and keeps the two helper views
     * that showCreditorHelper updates.
     */
    @Override
    protected void onActivityCreated() {
        senderAccountView = setupEditText(R.id.giro_from_account, GiroPage.SENDER_ACCOUNT);
        giroTypeView = setupEditText(R.id.giro_card_type, GiroPage.GIRO_TYPE);
        giroReferanceNo = setupEditText(R.id.giro_card_from, GiroPage.GIRO_REFERANCE_NO);
        giroReceiverAccount = setupEditText(R.id.giro_card_to, GiroPage.GIRO_RECEIVER_ACCOUNT);
        amountView = setupEditText(R.id.giro_amount, GiroPage.AMOUNT);
        dateView = setupEditText(R.id.giro_date, GiroPage.DATE);
        senderMsgView = setupEditText(R.id.giro_from_note, GiroPage.SENDER_MESSAGE);
        receiverMsgView = setupEditText(R.id.giro_to_note, GiroPage.RECEIVER_MESSAGE);
        creditorNameHelperTextView = (TextView) findViewById(R.id.creditor_name_helper);
        creditorNameHelperProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleBankName);
    }

    /**
     * All eight inputs are enabled in every mode except ReadOnly. refreshView may then lock the
     * reference field further, depending on the creditor type.
     */
    @Override
    protected void updateMode(final EditMode editMode) {
        super.updateMode(editMode);
        senderAccountView.setEnabled(editMode != EditMode.ReadOnly);
        giroTypeView.setEnabled(editMode != EditMode.ReadOnly);
        giroReferanceNo.setEnabled(editMode != EditMode.ReadOnly);
        giroReceiverAccount.setEnabled(editMode != EditMode.ReadOnly);
        amountView.setEnabled(editMode != EditMode.ReadOnly);
        dateView.setEnabled(editMode != EditMode.ReadOnly);
        senderMsgView.setEnabled(editMode != EditMode.ReadOnly);
        receiverMsgView.setEnabled(editMode != EditMode.ReadOnly);
    }

    @Override
    protected void refreshView(final Payment<PaymentResourceCreditorPaymentCard> payment, final EditMode editMode) {
        super.refreshView(payment, editMode);
        // A null payment leaves the fields as the base refresh left them.
        if (payment == null) {
            return;
        }

        // New payments with no creditor type get FI71. This writes into the payment itself, so the
        // type checks below and the creditor lookup both see FI71.
        if (payment.getCreditorResource().getCreditorType() == null && editMode == EditMode.New) {
            payment.getCreditorResource().setCreditorType(CreditorType.FI71);
        }

        final String accountFromText = AccountFormatter.getAccountText(payment.getDebtorResource().getId());
        senderAccountView.setText(accountFromText);
        senderMsgView.setText(payment.getDebtorResource().getMessage());

        amountView.setText(getBankConfiguration().formatAmount(payment.getAmount(), true));
        dateView.setText(getBankConfiguration().formatDate(payment.getPaymentDate()));
        receiverMsgView.setText(payment.getCreditorResource().getMessage());

        giroReceiverAccount.setText(payment.getCreditorResource().getId());

        // A known type decides the layout. Both receiver note rows show only if the type has a
        // receiver message. The reference field is editable and filled only if the type has a
        // reference number; otherwise it is cleared to null.
        if (payment.getCreditorResource().getCreditorType() != null) {
            findViewById(R.id.giro_to_note_layout).setVisibility(payment.getCreditorResource().getCreditorType().hasReceiverMessage() ? View.VISIBLE : View.GONE);
            findViewById(R.id.giro_to_receiver_layout).setVisibility(payment.getCreditorResource().getCreditorType().hasReceiverMessage() ? View.VISIBLE : View.GONE);

            giroReferanceNo.setEnabled(editMode != EditMode.ReadOnly && payment.getCreditorResource().getCreditorType().hasReferanceNo());
            final String giroReferanceNoText = payment.getCreditorResource().getCreditorType().hasReferanceNo() ? payment.getCreditorResource().getDebtorIdentifier() : null;
            giroReferanceNo.setText(giroReferanceNoText);
            giroTypeView.setText(payment.getCreditorResource().getCreditorType().toString());
        } else {
            // Without a type, the stored debtor identifier is shown as it is, and the field keeps
            // the enabled state from updateMode.
            giroReferanceNo.setText(payment.getCreditorResource().getDebtorIdentifier());
        }

        // Runs on every refresh; showCreditorHelper skips the lookup when the account has not
        // changed.
        showCreditorHelper(payment.getCreditorResource().getId(), payment.getCreditorResource().getCreditorType());
    }

    @Override
    protected Validator getValidator(EditMode editMode) {
        return ValidateGiro.getGiroValidator(editMode);
    }

    /**
     * Shows the creditor name for a receiver account. An empty account, or one failing
     * ModuloCalculator.checkModuloEleven, clears the helper text and resets mLastCreditorId, so
     * entering the same valid account again later fetches the name again.
     */
    private void showCreditorHelper(final String creditorId, final CreditorType creditorType) {
        if (TextUtils.isEmpty(creditorId)) {
            creditorNameHelperTextView.setText("");
            mLastCreditorId = null;
        } else if (!ModuloCalculator.checkModuloEleven(creditorId)) {
            creditorNameHelperTextView.setText("");
            mLastCreditorId = null;
        }
        else if (mLastCreditorId == null || !mLastCreditorId.equals(creditorId)) {
            mLastCreditorId = creditorId;
            // While waiting, the spinner is shown and the old name is hidden and emptied, so a
            // name from an earlier account is not left on screen.
            creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
            creditorNameHelperTextView.setVisibility(View.GONE);
            creditorNameHelperTextView.setText("");
            // The account is sent with the type's getValue(), or with null when there is no type.
            AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this) {
                @Override
                public void success(CreditorInfo entity) {
                    creditorNameHelperTextView.setText(entity.getName());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(NetworkError networkError, CreditorInfo entity) {
                    // A failed lookup shows the network error message in the same helper line.
                    creditorNameHelperTextView.setText(networkError.getMessage());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void done() {
                    // Hides the spinner shown before the request.
                    creditorNameHelperProgressBar.setVisibility(View.GONE);
                }
            }, creditorId, creditorType != null ? creditorType.getValue() : null);
        }
    }
}
