/*
 * A mutable pair of the old and the new PIN as strings; both start null and are set independently,
 * with no check that they differ or have any length.
 */
package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * Request body of miscellaneous/changepincode.
 */
public class ChangePinModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String oldPinCode;
    private String newPinCode;

    public String getOldPinCode() {
        return oldPinCode;
    }

    public void setOldPinCode(String oldPinCode) {
        this.oldPinCode = oldPinCode;
    }

    public String getNewPinCode() {
        return newPinCode;
    }

    public void setNewPinCode(String newPinCode) {
        this.newPinCode = newPinCode;
    }
}
