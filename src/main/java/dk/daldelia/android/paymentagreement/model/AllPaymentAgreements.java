package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * All agreements of the customer grouped by type, one section a type, with the create actions the
 * bank offers. A new instance holds no sections and no actions.
 */
public class AllPaymentAgreements implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private ArrayList<PaymentAgreementSection> allPaymentAgreements = new ArrayList<>();
    private ArrayList<String> availableActions;

    public ArrayList<PaymentAgreementSection> getAllPaymentAgreements() {
        return allPaymentAgreements;
    }

    public ArrayList<String> getAvailableActions() {
        return availableActions;
    }
}
