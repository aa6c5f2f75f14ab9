package dk.daldelia.android.payment.giro;

import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * Checks a giro payment before it is paid or put in the outbox. Each rule that fails gives one
 * error on the page of the field it concerns, in the order the rules were added.
 */
public class Validator {

    /**
     * One failed rule: the field's page and the message shown on it.
     */
    public static class ValidationError {
        final GiroPage page;
        final int resId;

        ValidationError(GiroPage page, int resId) {
            this.page = page;
            this.resId = resId;
        }
    }

    /**
     * A check of one field; true when the payment passes it.
     */
    interface Rule {
        boolean isValid(Payment<PaymentResourceCreditorPaymentCard> payment);
    }

    private final List<GiroPage> pages = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();

    Validator add(GiroPage page, int resId, Rule rule) {
        pages.add(page);
        messages.add(resId);
        rules.add(rule);
        return this;
    }

    /**
     * An empty list means the payment may be sent.
     */
    public List<ValidationError> validate(Payment<PaymentResourceCreditorPaymentCard> payment) {
        List<ValidationError> errors = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            if (!rules.get(i).isValid(payment)) {
                errors.add(new ValidationError(pages.get(i), messages.get(i)));
            }
        }
        return errors;
    }
}
