/*
 * Copies a TransferViewModel into three request types: an outbox payment, a direct payment
 * transfer and outbox payment details. Each converter builds a new target and copies amount,
 * payment date, creditor and debtor resources, clearing choice and the duplicate-confirmed flag.
 * The two payment converters also mark the creditor as an ACCOUNT resource. The details converter
 * instead carries the entity key.
 */
package dk.daldelia.android.transfer;

import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.sharedpayment.model.OutboxPaymentTransfer;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;

public class ObjectMapper {

    /**
     * This method is used to convert the model to outbox payment transfer.
     *
     * @param model The {@link TransferViewModel}
     * @return {@link OutboxPaymentTransfer}
     */
    public static OutboxPaymentTransfer convertToOutboxPaymentTransfer(final TransferViewModel model) {
        OutboxPaymentTransfer outboxPaymentTransfer = new OutboxPaymentTransfer();

        outboxPaymentTransfer.setAmount(model.getAmount());
        outboxPaymentTransfer.setPaymentDate(model.getPaymentDate());
        outboxPaymentTransfer.setCreditorResource(model.getCreditorResource());
        outboxPaymentTransfer.setDebtorResource(model.getDebtorResource());
        outboxPaymentTransfer.setClearingChoice(model.getClearingChoice());
        // Runs after setCreditorResource so the ACCOUNT type is set on the creditor resource the
        // transfer now holds. The model's creditor resource must therefore be non-null.
        outboxPaymentTransfer.getCreditorResource().setPaymentResourceType(PaymentResourceType.ACCOUNT);
        outboxPaymentTransfer.setDuplicateConfirmed(model.isDuplicateConfirmed());

        return outboxPaymentTransfer;
    }


    /**
     * This method is used to convert the Model (ViewModel) to a Payment transfer
     *
     * @param model {@link TransferViewModel}
     * @return {@link PaymentTransfer}
     */
    public static PaymentTransfer convertToPaymentTransfer(final TransferViewModel model, final boolean isConfirmed) {
        PaymentTransfer paymentTransfer = new PaymentTransfer();

        paymentTransfer.setAmount(model.getAmount());
        paymentTransfer.setPaymentDate(model.getPaymentDate());
        paymentTransfer.setCreditorResource(model.getCreditorResource());
        paymentTransfer.setDebtorResource(model.getDebtorResource());
        paymentTransfer.setClearingChoice(model.getClearingChoice());
        // Same ordering rule as the outbox variant: the creditor type is forced to ACCOUNT only
        // after the creditor resource is assigned.
        paymentTransfer.getCreditorResource().setPaymentResourceType(PaymentResourceType.ACCOUNT);
        paymentTransfer.setConfirmed(isConfirmed);
        paymentTransfer.setDuplicateConfirmed(model.isDuplicateConfirmed());

        return paymentTransfer;
    }


    /**
     * Convert a {@link dk.daldelia.android.transfer.TransferViewModel} to a {@link dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer}
     */
    public static OutboxPaymentDetailsTransfer convertObject(final TransferViewModel model) {
        OutboxPaymentDetailsTransfer outboxPaymentDetailsTransfer = new OutboxPaymentDetailsTransfer();

        outboxPaymentDetailsTransfer.setAmount(model.getAmount());
        outboxPaymentDetailsTransfer.setClearingChoice(model.getClearingChoice());
        outboxPaymentDetailsTransfer.setCreditorResource(model.getCreditorResource());
        outboxPaymentDetailsTransfer.setDebtorResource(model.getDebtorResource());
        outboxPaymentDetailsTransfer.setPaymentDate(model.getPaymentDate());
        // The entity key is copied only here.
        outboxPaymentDetailsTransfer.setEntityKey(model.getEntityKey());
        outboxPaymentDetailsTransfer.setDuplicateConfirmed(model.isDuplicateConfirmed());


        return outboxPaymentDetailsTransfer;
    }
}
