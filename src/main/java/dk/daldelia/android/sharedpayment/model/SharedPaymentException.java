package dk.daldelia.android.sharedpayment.model;

/**
 * The JSON error text of a payment or transfer request, e.g. the warning of a duplicate payment.
 */
public class SharedPaymentException {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
