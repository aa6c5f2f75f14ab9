/*
 * Two flags telling which clearing choices are offered; each stays false unless set.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Which clearing choices are available.
 */
public class FuturePaymentClearingChoiceModel implements RestApiModel {
    private boolean straks;
    private boolean sameDay;

    public boolean isStraks() {
        return straks;
    }

    public void setStraks(boolean straks) {
        this.straks = straks;
    }

    public boolean isSameDay() {
        return sameDay;
    }

    public void setSameDay(boolean sameDay) {
        this.sameDay = sameDay;
    }
}
