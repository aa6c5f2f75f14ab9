package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A relative change as a plain factor (0.0123 is 1.23 %) with the texts the server formats for it.
 * The text without plus carries a minus sign for negative factors only.
 */
public class Factor implements RestApiModel {

    private double factor;
    private String localizedWithPercent;
    private String localizedWithPercentAndPlus;

    public double getFactor() {
        return factor;
    }

    public String getLocalizedWithPercent() {
        return localizedWithPercent;
    }

    public String getLocalizedWithPercentAndPlus() {
        return localizedWithPercentAndPlus;
    }
}
