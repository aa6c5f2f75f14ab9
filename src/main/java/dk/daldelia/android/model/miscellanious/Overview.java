/*
 * Carries the dashboard counters the bank returns, which Jackson reads through the setters while
 * skipping unknown fields. Each count is an int that stays 0 when the reply omits it.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * The counts the dashboard and menus show: payments in the outbox, e-payments, accounts that can
 * be enrolled, active trade orders and video meetings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Overview implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Counts are plain ints, so 0 means both none and not sent; nothing here rejects negative
     * values.
     */
    private int outBoxCount;
    private int eCardCount;
    private int enrollableAccountsCount;
    private int investmentActiveOrderCount;
    private int activeMeetingCount;

    public int getOutBoxCount() {
        return outBoxCount;
    }

    public void setOutBoxCount(int outBoxCount) {
        this.outBoxCount = outBoxCount;
    }

    /**
     * The getter and setter keep the lowercase e, so the property name derived from them matches
     * the field eCardCount.
     */
    public int geteCardCount() {
        return eCardCount;
    }

    public void seteCardCount(int eCardCount) {
        this.eCardCount = eCardCount;
    }

    public int getEnrollableAccountsCount() {
        return enrollableAccountsCount;
    }

    public void setEnrollableAccountsCount(int enrollableAccountsCount) {
        this.enrollableAccountsCount = enrollableAccountsCount;
    }

    public int getInvestmentActiveOrderCount() {
        return investmentActiveOrderCount;
    }

    public void setInvestmentActiveOrderCount(int investmentActiveOrderCount) {
        this.investmentActiveOrderCount = investmentActiveOrderCount;
    }

    public int getActiveMeetingCount() {
        return activeMeetingCount;
    }

    public void setActiveMeetingCount(int activeMeetingCount) {
        this.activeMeetingCount = activeMeetingCount;
    }
}
