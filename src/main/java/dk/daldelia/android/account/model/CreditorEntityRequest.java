/*
 * Carries a creditor's two ids, name and description for a request. The ids are primitive longs
 * that default to 0, the name defaults to null, and the description starts as an empty string.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

public class CreditorEntityRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private long creditorId;
    private long creditorPaymentId;

    private String creditorName;
    /**
     * Starts as "" so the description is not null unless a caller sets it to null.
     */
    private String creditorDescription = "";

    public long getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(final long creditorId) {
        this.creditorId = creditorId;
    }

    public long getCreditorPaymentId() {
        return creditorPaymentId;
    }

    public void setCreditorPaymentId(final long creditorPaymentId) {
        this.creditorPaymentId = creditorPaymentId;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(final String creditorName) {
        this.creditorName = creditorName;
    }

    public String getCreditorDescription() {
        return creditorDescription;
    }

    public void setCreditorDescription(final String creditorDescription) {
        this.creditorDescription = creditorDescription;
    }

}
