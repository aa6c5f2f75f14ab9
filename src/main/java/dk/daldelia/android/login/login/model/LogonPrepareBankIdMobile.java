package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Answer of logon/logonMobileBankid: the reference the customer compares on the phone.
 */
public class LogonPrepareBankIdMobile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String merchantReference;

    public String getMerchantReference() {
        return merchantReference;
    }
}
