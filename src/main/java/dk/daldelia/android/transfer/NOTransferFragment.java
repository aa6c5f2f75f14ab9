/*
 * Runs a transfer form. Factories seed the arguments, the receiver message row is hidden once the
 * view exists, hasErrors validates the form and marks fields, and doTransfer submits through the
 * transfer service. The form is locked read-only while a request is out and switched back to New
 * mode in the success and done callbacks. A duplicate-confirmation response goes to the callback
 * instead of the generic API error handling, and network errors also report failure to the
 * callback.
 */
package dk.daldelia.android.transfer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;

public class NOTransferFragment  extends AbstractTransferFragment {

    static NOTransferFragment newInstance() {
        NOTransferFragment frag = new NOTransferFragment();
        Bundle arguments = newArguments();
        frag.setArguments(arguments);
        return frag;
    }

    static NOTransferFragment newInstance(AccountImpl account) {
        NOTransferFragment frag = new NOTransferFragment();
        Bundle arguments = newArguments(account);
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the inflated view only after onCreateView has run, which the lifecycle
        // guarantees by this point.
        getView().findViewById(R.id.transfer_receiver_msg_layout).setVisibility(View.GONE);
    }

    @Override
    protected void doTransfer(final PaymentTransfer transfer) {
        // Locking the form stops edits while the request runs; success and done each put New mode
        // back.
        setMode(EditMode.ReadOnly);

        TransferService.doTransfer(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage response) {
                setMode(EditMode.New);
                onPaymentDone(response);
            }

            @Override
            public void error(NetworkError reason, StatusMessage response) {
                // The parent handles the error first, and the callback is then told the transfer
                // failed.
                super.error(reason, response);
                callback.onFailed();
            }

            @Override
            public void apiException(RestApiException e) {
                final SharedPaymentApiExceptionWrapper apiExceptionWrapper = new SharedPaymentApiExceptionWrapper(e);

                switch (apiExceptionWrapper.getApiExceptionType()) {
                    // A duplicate needs the user's confirmation, so the wrapper's message goes to
                    // the callback; all other API exception types fall back to the parent's
                    // handling.
                    case DUPLICATE_CONFIRMATION_NEEDED:
                        callback.duplicateConfirmationNeeded(apiExceptionWrapper.getSharedPaymentExceptionMessage(), false);
                        break;
                    default:
                        super.apiException(e);
                }
            }

            @Override
            public void done() {
                // New mode is set again after the parent's cleanup, so the form is unlocked by
                // whichever of success or done runs.
                super.done();
                setMode(EditMode.New);
            }
        }, transfer);
    }


    @Override
    public boolean hasErrors() {
        // Marks from the previous run are cleared first, so only current problems stay
        // highlighted.
        removeAllErrors();

        // Passed into every registerError call and replaced by its result; the final value decides
        // whether an error is shown and true returned.
        EditText focusEditText = null;

        // An empty sender id is reported only in New mode. In every other case, including an empty
        // id outside New mode, the id must resolve to a known account.
        if (getMode() == EditMode.New && TextUtils.isEmpty(transfer.getDebtorResource().getId())) {
            focusEditText = registerError(senderAccountView.getId(), focusEditText, R.string.transfer_debitAccountNotDefined_error);
        } else if (AccountService.getAccountById(transfer.getDebtorResource().getId()) == null) {
            focusEditText = registerError(senderAccountView.getId(), focusEditText, R.string.transfer_debitAccountCantTransferFrom_error);
        }

        // Zero and negative amounts are both rejected.
        if (transfer.getAmount().getValue() <= 0) {
            focusEditText = registerError(amountView.getId(), focusEditText, R.string.transfer_amountTooSmall_error);
        }

        // A null date skips the bank-day check entirely.
        if (transfer.getPaymentDate() != null && !BankDayService.getBankDaysHandler().isValid(transfer.getPaymentDate())) {
            focusEditText = registerError(dateView.getId(), focusEditText, R.string.transfer_nonBankDay_error);
        }

        AccountIdFormatter accountIdFormatter = getBankConfiguration().getAccountIdFormatter();


        // Receiver checks run only for a new transfer, and their branches exclude each other, so
        // at most one receiver error is registered.
        if (getMode() == EditMode.New) {

            if (TextUtils.isEmpty(transfer.getCreditorResource().getId())) {
                focusEditText = registerError(receiverAccountNameView.getId(), focusEditText, R.string.transfer_creditAccountNotDefined_error);
            } else if (transfer.getCreditorResource().getId().length() < accountIdFormatter.getMinimumAccountNoLength() + accountIdFormatter.getRegNoLength()) {
                // A short id longer than the registration length blames the account number field,
                // otherwise the registration field: with length 4, an id of 9 marks the account
                // number and an id of 3 marks the registration number.
                EditText errorField = transfer.getCreditorResource().getId().length()
                        > accountIdFormatter.getRegNoLength()
                            ? receiverAccountNumberView : receiverRegNoView;
                focusEditText = registerError(errorField.getId(), focusEditText, R.string.transfer_creditAccountNo_error);
            } else if (transfer.getCreditorResource().getId().equals(transfer.getDebtorResource().getId())) {
                // kan ikke bruge samme konto
                focusEditText = registerError(receiverAccountNameView.getId(), focusEditText, R.string.transfer_sameAccount_error);
            }
        }

        // An empty creditor or end-to-end reference is accepted; only the length of a filled-in
        // value is checked.
        if (creditorReferenceEnabled()) {
            // har modtager en reference
            String creditorReference = transfer.getCreditorResource().getCreditorReference();
            // Valid lengths run from MIN_LENGTH_CREDITOR_REFERENCE to
            // MAX_LENGTH_CREDITOR_REFERENCE inclusive.
            if (!TextUtils.isEmpty(creditorReference)
                && (creditorReference.length() < MIN_LENGTH_CREDITOR_REFERENCE || creditorReference.length() > MAX_LENGTH_CREDITOR_REFERENCE
                )) {
                focusEditText = registerError(creditorReferenceView.getId(), focusEditText, R.string.transfer_creditorReference_error);
            }

            if (!TextUtils.isEmpty(transfer.getCreditorResource().getEndToEndReference())
                    && transfer.getCreditorResource().getEndToEndReference().length() > MAX_LENGTH_END_TO_END) {
                focusEditText = registerError(end2EndView.getId(), focusEditText, R.string.transfer_endToEndReference_error);
            }
        }

        if (focusEditText!= null) {

            // showError receives the field returned by the last registerError call.
            showError(focusEditText);

            return true;
        }
        return false;
    }
}
