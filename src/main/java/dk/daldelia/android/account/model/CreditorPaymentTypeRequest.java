/*
 * Wraps one CreditorPaymentType as a REST request model; the field stays null until
 * setCreditorPaymentEnums is called.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

public class CreditorPaymentTypeRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private CreditorPaymentType creditorPaymentEnums;

    public CreditorPaymentType getCreditorPaymentEnums() {
        return creditorPaymentEnums;
    }

    public void setCreditorPaymentEnums(final CreditorPaymentType creditorPaymentEnums) {
        this.creditorPaymentEnums = creditorPaymentEnums;
    }
}
