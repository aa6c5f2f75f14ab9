/*
 * Payment-card creditor of a payment: it carries the creditor's name and type, the debtor's
 * identifier in the creditor's system, a receipt choice, a creditor template and an address. No
 * constructor here sets a payment resource type, so that inherited field stays null until
 * setPaymentResourceType is called.
 */
package dk.daldelia.android.account.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.Address;

public class PaymentResourceCreditorPaymentCard extends PaymentResource{
    private static final long serialVersionUID = 1L;

    private String creditorName;
    private CreditorType creditorType;
    private String debtorIdentifier;  // Identifies debtor on paycard creditor
    /**
     * Left null until set; it is read through getReceiptChoice, which falls back to NONE.
     */
    private Receipt receiptChoice;
    private CreditorEntityRequest creditorTemplate;

    private Address address;

    public Receipt getReceiptChoice() {
        // A null choice reads as Receipt.NONE, so this getter returns a value even before
        // setReceiptChoice runs.
        return receiptChoice == null ? Receipt.NONE : receiptChoice;
    }

    public void setReceiptChoice(Receipt receiptChoice) {
        this.receiptChoice = receiptChoice;
    }

    /**
     * With JsonIgnore on the getter and no JsonProperty on the setter, Jackson leaves the address
     * out of JSON in both directions.
     */
    @JsonIgnore
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public CreditorType getCreditorType() {
        return creditorType;
    }

    public void setCreditorType(CreditorType creditorType) {
        this.creditorType = creditorType;
    }

    /**
     * debtor identification in paycard creditor system
     * @return creditor system id for debtor, or null if empty
     */
    public String getDebtorIdentifier() {
        return TextUtils.isEmpty(debtorIdentifier) ? null : debtorIdentifier;
    }

    /**
     * debtor identification in paycard creditor system
     * @param debtorIdentifier for debtor
     */
    public void setDebtorIdentifier(String debtorIdentifier) {
        // Stored as given, empty strings included; the empty-to-null mapping happens in the
        // getter.
        this.debtorIdentifier = debtorIdentifier;
    }

    public CreditorEntityRequest getCreditorTemplate() {
        return creditorTemplate;
    }

    public void setCreditorTemplate(CreditorEntityRequest creditorTemplate) {
        this.creditorTemplate = creditorTemplate;
    }
}
