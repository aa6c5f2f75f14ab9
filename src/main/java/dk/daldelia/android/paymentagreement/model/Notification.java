/*
 * Stores a phone number and an e-mail address as plain strings. The setters do no checks and
 * accept any value, null included, and the getters return exactly what was stored.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Where the customer is notified: a phone number and an e-mail address.
 */
public class Notification implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String phoneNumber;
    private String emailAddress;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
