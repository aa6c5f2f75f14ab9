/*
 * Holds the details of one deposit: a label, a market value and label/value rows. It is nested in
 * DepositContent and filled by Jackson through the constructor.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class DepositDetails implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final String label;

    private final Amount marketValue;

    private final ArrayList<LabelValuePair> labelValuePairs;

    /**
     * Jackson binds the three properties by name. A missing labelValuePairs arrives as null rather
     * than an empty list, so getLabelValuePairs may return null.
     */
    @JsonCreator
    public DepositDetails(@JsonProperty("label") String label,
                          @JsonProperty("marketValue") Amount marketValue,
                          @JsonProperty("labelValuePairs") ArrayList<LabelValuePair> labelValuePairs) {
        this.label = label;
        this.marketValue = marketValue;
        this.labelValuePairs = labelValuePairs;
    }


    public String getLabel() {
        return label;
    }

    public Amount getMarketValue() {
        return marketValue;
    }

    public ArrayList<LabelValuePair> getLabelValuePairs() {
        return labelValuePairs;
    }

}
