package dk.daldelia.android.sharedpayment.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON error text of a payment or transfer request, e.g. the warning of a duplicate payment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedPaymentException {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
