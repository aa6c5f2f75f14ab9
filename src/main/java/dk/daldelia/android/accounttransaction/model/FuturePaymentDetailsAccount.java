/*
 * Future payment details whose creditor is an account; the override narrows the creditor
 * resource's return type, so callers get the account type without a cast.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

/**
 * Details on a {@link FuturePayment}, when its creditor is a {@link PaymentResourceCreditorAccount}.
 */
public class FuturePaymentDetailsAccount extends FuturePaymentDetails {

    private static final long serialVersionUID = 1L;

    private PaymentResourceCreditorAccount creditorResource;

    @Override
    public PaymentResourceCreditorAccount getCreditorResource() {
        return creditorResource;
    }

    public void setCreditorResource(PaymentResourceCreditorAccount creditorResource) {
        this.creditorResource = creditorResource;
    }
}
