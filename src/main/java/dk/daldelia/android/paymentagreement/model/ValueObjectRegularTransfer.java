/*
 * Holds one standing order's accounts, amount, schedule and messages as mutable fields behind
 * matching getters and setters. The entity key has only a getter, and the amount alone has a
 * non-null starting value; every other field starts as null.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A regular transfer (standing order) as it is created, updated, rejected and deleted. Without an
 * entity key it is a new agreement, whose amount starts at 0. Dates are yyyy-MM-dd; an empty last
 * date means no end date.
 */
public class ValueObjectRegularTransfer implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing in this class assigns the key, so an object built with new keeps it null and counts
     * as a new agreement.
     */
    private String entityKey;
    private String fromAccount;
    private String toAccount;
    /**
     * getAmount returns Amount.NULL_VALUE until setAmount is called; setAmount also takes null, so
     * a caller can still clear it.
     */
    private Amount amount = Amount.NULL_VALUE;
    /**
     * There is no default frequency; it stays null until set.
     */
    private Frequency frequency;
    /**
     * Dates are kept as text and not parsed here, so nothing in this class checks the yyyy-MM-dd
     * form.
     */
    private String nextPaymentDate;
    /**
     * Empty means no end date, and this class does not turn null into empty or back.
     */
    private String lastPaymentDate;
    private String ownMessage;
    private String toMessage;
    private String creditorReference;

    public String getEntityKey() {
        return entityKey;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public String getNextPaymentDate() {
        return nextPaymentDate;
    }

    public void setNextPaymentDate(String nextPaymentDate) {
        this.nextPaymentDate = nextPaymentDate;
    }

    public String getLastPaymentDate() {
        return lastPaymentDate;
    }

    public void setLastPaymentDate(String lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    public String getOwnMessage() {
        return ownMessage;
    }

    public void setOwnMessage(String ownMessage) {
        this.ownMessage = ownMessage;
    }

    public String getToMessage() {
        return toMessage;
    }

    public void setToMessage(String toMessage) {
        this.toMessage = toMessage;
    }

    public String getCreditorReference() {
        return creditorReference;
    }

    public void setCreditorReference(String creditorReference) {
        this.creditorReference = creditorReference;
    }
}
