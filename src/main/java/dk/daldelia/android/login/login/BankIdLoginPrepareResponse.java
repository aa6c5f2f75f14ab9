package dk.daldelia.android.login.login;

import java.io.Serializable;

/**
 * Answer of logon/sebankid once the BankID order is placed; the app reads no field of it.
 */
public class BankIdLoginPrepareResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
