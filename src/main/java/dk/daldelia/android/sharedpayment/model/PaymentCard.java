package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.model.RestApiModel;

/**
 * A payment to a payment card creditor (giro, FI card, KID), as sent to payment/createPayment and
 * outbox/createpayment. invoice is set when the payment pays an electronic invoice.
 */
public class PaymentCard extends Payment<PaymentResourceCreditorPaymentCard> {

    private static final long serialVersionUID = 1L;

    private Invoice invoice;

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /**
     * The electronic invoice a payment pays.
     */
    public static class Invoice implements RestApiModel {

        private static final long serialVersionUID = 1L;

        private String invoidId;

        public String getInvoidId() {
            return invoidId;
        }

        public void setInvoidId(String invoidId) {
            this.invoidId = invoidId;
        }
    }
}
