package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A subscription of the older mobile/e-mail service to move to the app, named by its agreement
 * number.
 */
public class Convertible implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String agreementNumber;

    public Convertible(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }
}
