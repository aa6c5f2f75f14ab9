package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

/**
 * A transfer to an account, as sent to payment/createTransfer. confirmed tells the server that
 * the user has already confirmed the transfer.
 */
public class PaymentTransfer extends Payment<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;

    private ClearingChoice clearingChoice;
    private boolean confirmed;

    public ClearingChoice getClearingChoice() {
        return clearingChoice;
    }

    public void setClearingChoice(ClearingChoice clearingChoice) {
        this.clearingChoice = clearingChoice;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
