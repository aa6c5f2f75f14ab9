/*
 * Base for the parties of a payment: an id, a free-text message and a resource type, which
 * PaymentResourceAccount sets in its constructor.
 */
package dk.daldelia.android.account.model;

import android.text.TextUtils;

import dk.daldelia.android.model.RestApiModel;

public class PaymentResource implements RestApiModel {
    private static final long serialVersionUID = 1L;
    private String id;
    private String message;
    private PaymentResourceType paymentResourceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        // An empty message reads as null, so callers need only a null check; the field itself
        // keeps whatever setMessage stored.
        return TextUtils.isEmpty(message) ? null : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PaymentResourceType getPaymentResourceType() {
        return paymentResourceType;
    }

    public void setPaymentResourceType(PaymentResourceType paymentResourceType) {
        this.paymentResourceType = paymentResourceType;
    }
}
