/*
 * Holds one deposit entry: its label, its market value and its nested details. Jackson builds it
 * through the annotated constructor, and it cannot be changed afterwards.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class DepositContent implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final String label;

    private final Amount marketValue;

    private final DepositDetails depositDetailsModel;

    /**
     * Jackson matches each JSON property to the constructor argument of the same name. A property
     * missing from the JSON arrives as null.
     */
    @JsonCreator
    public DepositContent(@JsonProperty("label") String label,
                          @JsonProperty("marketValue") Amount marketValue,
                          @JsonProperty("depositDetailsModel") DepositDetails depositDetailsModel) {
        this.label = label;
        this.marketValue = marketValue;
        this.depositDetailsModel = depositDetailsModel;
    }


    public String getLabel() {
        return label;
    }

    public Amount getMarketValue() {
        return marketValue;
    }

    public DepositDetails getDepositDetailsModel() {
        return depositDetailsModel;
    }

}
