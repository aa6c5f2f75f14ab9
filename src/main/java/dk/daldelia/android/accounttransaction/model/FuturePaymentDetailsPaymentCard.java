/*
 * Future payment details whose creditor is a payment card; the override narrows the creditor
 * resource's return type, so callers get the card type without a cast.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * Details on a {@link FuturePayment}, when its creditor is a {@link PaymentResourceCreditorPaymentCard}.
 */
public class FuturePaymentDetailsPaymentCard extends FuturePaymentDetails {

    private static final long serialVersionUID = 1L;

    private PaymentResourceCreditorPaymentCard creditorResource;

    @Override
    public PaymentResourceCreditorPaymentCard getCreditorResource() {
        return creditorResource;
    }

    public void setCreditorResource(PaymentResourceCreditorPaymentCard creditorResource) {
        this.creditorResource = creditorResource;
    }
}
