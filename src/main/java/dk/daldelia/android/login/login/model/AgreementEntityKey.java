package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Identifies an agreement; it is also the request body of logon/selectagreement.
 */
public class AgreementEntityKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String agreementNumber;
    private String userNumber;

    public String getKey() {
        return key;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public String getUserNumber() {
        return userNumber;
    }
}
