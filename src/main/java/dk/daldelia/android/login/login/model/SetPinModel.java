/*
 * A mutable holder of only the new PIN, unlike ChangePinModel, which also carries the old one; the
 * value is null until set.
 */
package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Request body of miscellaneous/setpincode.
 */
public class SetPinModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String newPinCode;

    public String getNewPinCode() {
        return newPinCode;
    }

    public void setNewPinCode(String newPinCode) {
        this.newPinCode = newPinCode;
    }
}
