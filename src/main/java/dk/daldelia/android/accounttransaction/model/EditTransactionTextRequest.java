package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

/**
 *         This class depicts a request for editing the text description for a transaction on the given entityKey
 */
public class EditTransactionTextRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Fields are package-private, so classes in this package can set them without the setters.
     */
    Map<String, Object> entityKey;
    /**
     * The replacement text for the transaction's own label.
     */
    String newOwnText;

    public Map<String, Object> getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Map<String, Object> entityKey) {
        this.entityKey = entityKey;
    }

    public String getNewOwnText() {
        return newOwnText;
    }

    public void setNewOwnText(String newOwnText) {
        this.newOwnText = newOwnText;
    }
}
