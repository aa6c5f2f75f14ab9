package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * A saved creditor of payment card payments (miscellaneous/creditor/payment/list).
 */
public class CreditorListPaymentCard extends Creditor<PaymentResourceCreditorPaymentCard> {

    private static final long serialVersionUID = 1L;
}
