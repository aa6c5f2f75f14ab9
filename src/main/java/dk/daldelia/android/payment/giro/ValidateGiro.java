/*
 * Builds the checks for a Danish giro form, one Validator.Rule per condition, each tied to a
 * GiroPage and an error string. Validator.validate runs them in the order they are added here.
 * Read-only mode returns an empty validator, so its validate always yields an empty list. Two
 * rules share the AMOUNT page, so that page can get two errors at once.
 */
package dk.daldelia.android.payment.giro;

import android.text.TextUtils;

import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.EditMode;

/**
 * The rules of a Danish giro or FI card: a sender account, a reference number that passes modulo
 * 10 for the types that have one, a creditor number that passes modulo 11 and an amount above zero
 * within the pay limit.
 */
public class ValidateGiro {

    /**
     * A read-only payment is not changed here, so it gets no rules.
     */
    public static Validator getGiroValidator(EditMode editMode) {
        Validator validator = new Validator();
        // The rules are added only for the other edit modes.
        if (editMode == EditMode.ReadOnly) {
            return validator;
        }
        return validator
            .add(GiroPage.SENDER_ACCOUNT, R.string.payment_debitAccountNotDefined_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // The rule fails when the debtor resource is missing or its id is null or
                    // empty.
                    return payment.getDebtorResource() != null && !TextUtils.isEmpty(payment.getDebtorResource().getId());
                }
            })
            .add(GiroPage.GIRO_REFERANCE_NO, R.string.giro_payIdNotCorrect_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // getCreditorResource() is called without a null check, so the payment must
                    // carry a creditor resource.
                    CreditorType type = payment.getCreditorResource().getCreditorType();
                    // The rule passes without looking at the debtor identifier when the type is
                    // null or has no reference number. Only when hasReferanceNo() is true must the
                    // identifier pass modulo 10.
                    return type == null || !type.hasReferanceNo()
                        || ModuloCalculator.checkModuloTen(payment.getCreditorResource().getDebtorIdentifier());
                }
            })
            .add(GiroPage.GIRO_RECEIVER_ACCOUNT, R.string.giro_creditorNotCorrect_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // The creditor id goes through modulo 11 for every creditor type.
                    return ModuloCalculator.checkModuloEleven(payment.getCreditorResource().getId());
                }
            })
            .add(GiroPage.AMOUNT, R.string.payment_amountTooSmall_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // A null amount fails, and so does a value of 0, because the value must be
                    // strictly above zero.
                    return payment.getAmount() != null && payment.getAmount().getValue() > 0;
                }
            })
            .add(GiroPage.AMOUNT, R.string.payment_amountExceedsPaylimit_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // A null amount passes here, so it shows only the too-small error. Any other
                    // amount is left to the session handler's pay-limit check.
                    return payment.getAmount() == null
                        || AbstractService.getSessionHandler().validateAmount(payment.getAmount());
                }
            });
    }
}
