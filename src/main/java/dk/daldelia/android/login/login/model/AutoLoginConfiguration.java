package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Answer of the native sign-up: the agreements the new customer logs in with.
 */
public class AutoLoginConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private UserAndAgreement[] agreements;

    public UserAndAgreement[] getAgreements() {
        return agreements;
    }
}
