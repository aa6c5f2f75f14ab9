package dk.daldelia.android.payment.einvoice.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * A Swedish e-invoice: the payment it asks for (creditor giro, amount, due date, paying account
 * and note) and the invoice it belongs to.
 */
public class EInvoiceSE extends Payment<PaymentResourceCreditorPaymentCard> {

    private static final long serialVersionUID = 1L;

    private EInvoice einvoice;

    public EInvoice getEinvoice() {
        return einvoice;
    }

    public void setEinvoice(EInvoice einvoice) {
        this.einvoice = einvoice;
    }
}
