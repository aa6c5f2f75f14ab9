package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Answer of logon/verifyMobileLogonStatus once the mobile BankID logon is done; the app reads no
 * field of it.
 */
public class LogonBankIdMobileStatus implements Serializable {

    private static final long serialVersionUID = 1L;
}
