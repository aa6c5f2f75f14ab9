/*
 * Holds a group overview response: a label, total market value and trade amount, and the
 * DepositGroup entries. Jackson creates it through the annotated constructor, and only getters
 * follow.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

public class DepositGroupsContainer implements RestApiModel {

    private final String label;

    private final Amount totalMarketValue;

    private final Amount totalTradeAmount;

    /**
     * This is the list instance Jackson produced, and getDepositGroups returns it directly. It is
     * null when the JSON has no depositGroups property, so callers should guard against that
     * before looping.
     */
    private final List<DepositGroup> depositGroups;

    /**
     * The label parameter is read from the JSON property "label".
     */
    @JsonCreator
    public DepositGroupsContainer(@JsonProperty("label") String label,
                                  @JsonProperty("totalMarketValue") Amount totalMarketValue,
                                  @JsonProperty("totalTradeAmount") Amount totalTradeAmount,
                                  @JsonProperty("depositGroups") List<DepositGroup> depositGroups) {
        this.label = label;
        this.totalMarketValue = totalMarketValue;
        this.totalTradeAmount = totalTradeAmount;
        this.depositGroups = depositGroups;
    }


    public String getLabel() {
        return label;
    }

    public Amount getTotalMarketValue() {
        return totalMarketValue;
    }

    public Amount getTotalTradeAmount() {
        return totalTradeAmount;
    }

    public List<DepositGroup> getDepositGroups() {
        return depositGroups;
    }

}
