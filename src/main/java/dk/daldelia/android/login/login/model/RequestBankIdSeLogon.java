package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Request body of logon/sebankid: the personal identification number of the customer.
 */
public class RequestBankIdSeLogon implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pin;

    public RequestBankIdSeLogon(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }
}
