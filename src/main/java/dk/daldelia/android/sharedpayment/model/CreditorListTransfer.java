package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

/**
 * A saved creditor of account transfers (miscellaneous/creditor/transfer/list).
 */
public class CreditorListTransfer extends Creditor<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;
}
