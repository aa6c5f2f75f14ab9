/*
 * Holds one e-invoice agreement's key, creditor name and contact phone and e-mail behind plain
 * accessors; the creditor name and both contacts can be changed, but the key can only be read.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * An e-invoice agreement with one creditor and the contact (phone, e-mail) the creditor uses.
 */
public class ValueObjectEinvoice implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * No code in this class assigns the key, so an object built with new keeps it null.
     */
    private String entityKey;
    private String creditorName;
    private String phone;
    private String email;

    public String getEntityKey() {
        return entityKey;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
