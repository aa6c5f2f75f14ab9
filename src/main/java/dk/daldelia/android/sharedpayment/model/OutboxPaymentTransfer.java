/*
 * Adds a clearing choice to the generic payment to an account creditor, so a transfer put in the
 * outbox keeps the chosen clearing.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

/**
 * A transfer to put in the outbox, as sent to outbox/createtransfer.
 */
public class OutboxPaymentTransfer extends Payment<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, which is a different value from ClearingChoice.Unknown.
     */
    private ClearingChoice clearingChoice;

    public ClearingChoice getClearingChoice() {
        return clearingChoice;
    }

    public void setClearingChoice(ClearingChoice clearingChoice) {
        this.clearingChoice = clearingChoice;
    }
}
