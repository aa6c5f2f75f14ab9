/*
 * Has only getters and no setters, so the title, type and agreement list keep whatever values the
 * object was filled with, and each is null when it was never filled. The list getter returns the
 * list the object holds.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The agreements of one type, with the title of their group.
 */
public class PaymentAgreementSection implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String title;
    private String type;
    private List<PaymentAgreement> paymentAgreements;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<PaymentAgreement> getPaymentAgreements() {
        return paymentAgreements;
    }
}
