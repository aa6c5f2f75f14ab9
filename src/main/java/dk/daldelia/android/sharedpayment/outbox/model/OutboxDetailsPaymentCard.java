package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

/**
 * A payment card payment waiting in the outbox (outbox/paymentcarddetails), sent back with its
 * entity key to outbox/updatepayment. New payments start from createNewPaymentObject.
 */
public class OutboxDetailsPaymentCard extends PaymentCard {

    private static final long serialVersionUID = 1L;

    private Object entityKey;

    /**
     * An empty payment: no entity key, amount 0, an empty debtor account and an empty payment card
     * creditor.
     */
    public static OutboxDetailsPaymentCard createNewPaymentObject() {
        OutboxDetailsPaymentCard payment = new OutboxDetailsPaymentCard();
        payment.setAmount(new Amount(0L));
        payment.setDebtorResource(new PaymentResourceAccount());
        PaymentResourceCreditorPaymentCard creditor = new PaymentResourceCreditorPaymentCard();
        creditor.setPaymentResourceType(PaymentResourceType.PAYMENT_CARD);
        payment.setCreditorResource(creditor);
        return payment;
    }

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }
}
