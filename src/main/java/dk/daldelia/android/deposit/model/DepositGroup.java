/*
 * Holds one group of deposits: its entity key, a label and total market value and trade amount.
 * Jackson builds it through the constructor, and it is listed inside DepositGroupsContainer.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class DepositGroup implements RestApiModel {

    /**
     * The entity key of the group is stored exactly as the JSON gives it. This class only exposes
     * it through getEntityKey.
     */
    private final EntityKey entityKey;

    private final String label;

    private final Amount totalMarketValue;

    private final Amount totalTradeAmount;

    /**
     * Each argument maps to the JSON property of the same name. Missing ones become null,
     * including the two totals.
     */
    @JsonCreator
    public DepositGroup(@JsonProperty("entityKey") EntityKey entityKey,
                        @JsonProperty("label") String label,
                        @JsonProperty("totalMarketValue") Amount totalMarketValue,
                        @JsonProperty("totalTradeAmount") Amount totalTradeAmount) {
        this.entityKey = entityKey;
        this.label = label;
        this.totalMarketValue = totalMarketValue;
        this.totalTradeAmount = totalTradeAmount;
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

    public EntityKey getEntityKey() {
        return entityKey;
    }

}
