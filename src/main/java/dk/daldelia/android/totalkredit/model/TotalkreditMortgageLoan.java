/*
 * Holds one mortgage loan as two texts, an Amount and label/value detail rows, with no logic
 * beyond getters and setters; TotalkreditMortgageLoanList holds these as its elements.
 */
package dk.daldelia.android.totalkredit.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * A mortgage loan at Totalkredit: title, description, remaining debt and its detail rows.
 */
public class TotalkreditMortgageLoan implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private Amount amount;
    /**
     * Declared as ArrayList rather than List, so the setter only accepts an ArrayList; null until
     * set.
     */
    private ArrayList<LabelValuePair> details;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public ArrayList<LabelValuePair> getDetails() {
        return details;
    }

    public void setDetails(ArrayList<LabelValuePair> details) {
        this.details = details;
    }
}
