package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * All agreements of the customer in one list, with the create actions the bank offers
 * (CREATE_REGULAR_TRANSFER, CREATE_BS, ...).
 */
public class PaymentAgreementList implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private ArrayList<PaymentAgreement> list;
    private ArrayList<String> availableActions;

    public ArrayList<PaymentAgreement> getList() {
        return list;
    }

    public ArrayList<String> getAvailableActions() {
        return availableActions;
    }
}
