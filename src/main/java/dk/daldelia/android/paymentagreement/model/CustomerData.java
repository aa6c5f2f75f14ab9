package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The contact data the bank holds for the customer, used to prefill new e-invoice agreements.
 */
public class CustomerData implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String emailAddress;
    private String phoneNumber;

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
