/*
 * An immutable user id and PIN, set once in the constructor; neither value is validated, so
 * callers must pass the final values.
 */
package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Request body of logon/logonpin: the user id and the PIN.
 */
public class LogonPinParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String pincode;

    public LogonPinParameters(String username, String pincode) {
        this.username = username;
        this.pincode = pincode;
    }

    public String getUsername() {
        return username;
    }

    public String getPincode() {
        return pincode;
    }
}
