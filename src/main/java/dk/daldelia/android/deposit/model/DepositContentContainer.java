/*
 * Holds a deposit detail response: a title, a label, total market value and trade amount,
 * label/value rows and a list of DepositContent entries. Jackson fills it through the constructor,
 * and only getters are exposed afterwards.
 */
package dk.daldelia.android.deposit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class DepositContentContainer implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private final String title;

    private final String label;

    private final Amount totalMarketValue;

    private final Amount tradeAmount;

    /**
     * The lists are kept as given, so the getters return the same ArrayList instances Jackson
     * created. Any change to them is seen by every holder of this object.
     */
    private final ArrayList<LabelValuePair> labelValuePairs;

    private final ArrayList<DepositContent> depositContent;

    /**
     * Each argument is bound by its JSON property name, so renaming a property here breaks parsing
     * of that field. Absent properties, including the lists, become null, so callers must check
     * before iterating.
     */
    @JsonCreator
    public DepositContentContainer(@JsonProperty("title") String title,
                                   @JsonProperty("label") String label,
                                   @JsonProperty("totalMarketValue") Amount totalMarketValue,
                                   @JsonProperty("tradeAmount") Amount tradeAmount,
                                   @JsonProperty("labelValuePairs") ArrayList<LabelValuePair> labelValuePairs,
                                   @JsonProperty("depositContent") ArrayList<DepositContent> depositContent) {
        this.title = title;
        this.label = label;
        this.totalMarketValue = totalMarketValue;
        this.tradeAmount = tradeAmount;
        this.labelValuePairs = labelValuePairs;
        this.depositContent = depositContent;
    }


    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public Amount getTotalMarketValue() {
        return totalMarketValue;
    }

    public Amount getTradeAmount() {
        return tradeAmount;
    }

    public ArrayList<LabelValuePair> getLabelValuePairs() {
        return labelValuePairs;
    }

    public ArrayList<DepositContent> getDepositContent() {
        return depositContent;
    }

}
