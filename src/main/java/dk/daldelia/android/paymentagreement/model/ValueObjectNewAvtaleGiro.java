/*
 * Carries an AvtaleGiro offer and the customer's answers to it in one mutable object, where every
 * field, the id included, has a getter and a setter. An object read from an offer can therefore be
 * filled in and used as the agreement to create.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * An AvtaleGiro offer from a creditor (id, creditor, KID, collection text, suggested limit) and,
 * once the customer has filled in the debtor account and accepted the terms, the agreement to
 * create from it.
 */
public class ValueObjectNewAvtaleGiro implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * This is a primitive boolean, so an object whose flag was never set reads as not accepted
     * rather than as unknown.
     */
    private boolean masterAgreementAccepted;
    /**
     * Null until the customer's debtor account is set.
     */
    private String debtorAccount;
    private String collectionText;
    private String creditorAccount;
    private String creditorName;
    private String kid;
    /**
     * Also primitive, so it reads as false when it was never set.
     */
    private boolean notification;
    /**
     * Unlike the regular transfer's amount, this has no starting value, so a missing limit reads
     * as null and callers must allow for that.
     */
    private Amount amountLimit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getMasterAgreementAccepted() {
        return masterAgreementAccepted;
    }

    public void setMasterAgreementAccepted(boolean masterAgreementAccepted) {
        this.masterAgreementAccepted = masterAgreementAccepted;
    }

    public String getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(String debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public String getCollectionText() {
        return collectionText;
    }

    public void setCollectionText(String collectionText) {
        this.collectionText = collectionText;
    }

    public String getCreditorAccount() {
        return creditorAccount;
    }

    public void setCreditorAccount(String creditorAccount) {
        this.creditorAccount = creditorAccount;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public boolean getNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public Amount getAmountLimit() {
        return amountLimit;
    }

    public void setAmountLimit(Amount amountLimit) {
        this.amountLimit = amountLimit;
    }
}
