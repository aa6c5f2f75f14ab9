/*
 * Builds a new PaymentCard from outbox card-payment details. It copies amount, payment date, both
 * payment resources, invoice and the duplicate confirmation flag, then marks the creditor resource
 * as a payment card.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

public class PaymentObjectMapper {

    public static PaymentCard convertToPaymentCard(OutboxDetailsPaymentCard epayment) {
        PaymentCard updatePayment = new PaymentCard();
        updatePayment.setAmount(epayment.getAmount());
        updatePayment.setPaymentDate(epayment.getPaymentDate());
        updatePayment.setCreditorResource(epayment.getCreditorResource());
        updatePayment.setDebtorResource(epayment.getDebtorResource());
        updatePayment.setInvoice(epayment.getInvoice());
        // Runs after setCreditorResource, so the type is set on the resource just attached,
        // whatever type it carried before.
        updatePayment.getCreditorResource().setPaymentResourceType(PaymentResourceType.PAYMENT_CARD);
        updatePayment.setDuplicateConfirmed(epayment.isDuplicateConfirmed());
        return updatePayment;
    }
}
