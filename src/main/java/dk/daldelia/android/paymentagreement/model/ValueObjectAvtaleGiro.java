package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * The editable part of an existing AvtaleGiro agreement: the highest amount the creditor may
 * collect, the collection text and whether the customer is notified before each collection.
 */
public class ValueObjectAvtaleGiro implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    private Amount amountLimit;
    private String collectionText;
    private boolean notification;

    public String getEntityKey() {
        return entityKey;
    }

    public Amount getAmountLimit() {
        return amountLimit;
    }

    public void setAmountLimit(Amount amountLimit) {
        this.amountLimit = amountLimit;
    }

    public String getCollectionText() {
        return collectionText;
    }

    public void setCollectionText(String collectionText) {
        this.collectionText = collectionText;
    }

    public boolean getNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }
}
