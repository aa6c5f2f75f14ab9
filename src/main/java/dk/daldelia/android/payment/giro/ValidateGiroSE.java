/*
 * Builds the checks for a Swedish PG/BG form with the same Validator and GiroPage tags as the
 * Danish rules. Validate runs them in the order added. Read-only mode returns a validator with no
 * rules. The OCR rule looks at the creditor type, so a missing type fails both the receiver rule
 * and any OCR that has been filled in. getOcrLengthErrorResId gives the message for an OCR that is
 * too short.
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
 * The rules of a Swedish PG/BG payment: a sender account, a receiver account, an OCR number (when
 * given) long enough for the giro type and passing modulo 10, and an amount above zero within the
 * pay limit.
 */
public class ValidateGiroSE {

    /**
     * A read-only payment is not changed here, so it gets no rules.
     */
    public static Validator getGiroValidator(EditMode editMode) {
        Validator validator = new Validator();
        if (editMode == EditMode.ReadOnly) {
            return validator;
        }
        return validator
            .add(GiroPage.SENDER_ACCOUNT, R.string.payment_debitAccountNotDefined_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    return payment.getDebtorResource() != null && !TextUtils.isEmpty(payment.getDebtorResource().getId());
                }
            })
            .add(GiroPage.RECEIVER_ACCOUNT, R.string.payment_creditAccountNo_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // Both parts are required: a non-empty receiver id and a creditor type.
                    return !TextUtils.isEmpty(payment.getCreditorResource().getId())
                        && payment.getCreditorResource().getCreditorType() != null;
                }
            })
            .add(GiroPage.RECEIVER_OCR, R.string.giro_payIdNotCorrect_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // An empty OCR passes, which makes it optional. A filled-in OCR needs a type,
                    // at least the type's minimum length, and a valid modulo 10 check, tested in
                    // that order. With a minimum of 5, for example, a 3-digit OCR fails before the
                    // modulo check runs.
                    String ocr = payment.getCreditorResource().getDebtorIdentifier();
                    CreditorType type = payment.getCreditorResource().getCreditorType();
                    return TextUtils.isEmpty(ocr)
                        || (type != null && ocr.length() >= type.getOcrMinLength() && ModuloCalculator.checkModuloTen(ocr));
                }
            })
            .add(GiroPage.AMOUNT, R.string.payment_amountTooSmall_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // A null amount or a value of 0 fails, because the value must be strictly
                    // above zero.
                    return payment.getAmount() != null && payment.getAmount().getValue() > 0;
                }
            })
            .add(GiroPage.AMOUNT, R.string.payment_amountExceedsPaylimit_error, new Validator.Rule() {
                @Override
                public boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment) {
                    // A null amount passes here, so it shows only the too-small error.
                    return payment.getAmount() == null
                        || AbstractService.getSessionHandler().validateAmount(payment.getAmount());
                }
            });
    }

    /**
     * The message for an OCR number shorter than the giro type allows.
     */
    public static int getOcrLengthErrorResId(CreditorType creditorType) {
        // Only BG gets the BG message. Every other type, null included, gets the PG message.
        return creditorType == CreditorType.BG ? R.string.giro_ocrLengthBg_error : R.string.giro_ocrLengthPg_error;
    }
}
