package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The e-invoice master agreement, which lets creditors send e-invoices, with the contact the
 * customer is notified on.
 */
public class ValueObjectEinvoiceMaster implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    private String creditorName;
    private Notification notification;

    public String getEntityKey() {
        return entityKey;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
