package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * The logon challenge; its value goes into the signed device and biometric tokens.
 */
public class Challenge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }
}
