/*
 * An immutable pair of birth date and mobile number, both fixed at construction and kept exactly
 * as passed.
 */
package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Request body of logon/logonMobileBankid: the customer's birth date and mobile number.
 */
public class LogonBankIdMobileRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String birthday;
    private final String mobileNumber;

    /**
     * Neither argument is formatted or null-checked, so any normalising must happen before
     * construction.
     */
    public LogonBankIdMobileRequest(String birthday, String mobileNumber) {
        this.birthday = birthday;
        this.mobileNumber = mobileNumber;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
