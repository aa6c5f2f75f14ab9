/*
 * Spending perspective: an overall amount, its categories and the labels for a pie chart. Unknown
 * JSON fields are ignored when reading, so extra server fields do not fail deserialization.
 */
package dk.daldelia.android.accounttransaction.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Perspective implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private PieChart pieChart;

    private Category[] categories;

    private Amount amount;

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Category[] getCategories() {
        return categories;
    }

    public void setCategories(Category[] categories) {
        this.categories = categories;
    }

    public PieChart getPieChart() {
        return pieChart;
    }

    public void setPieChart(PieChart pieChart) {
        this.pieChart = pieChart;
    }

}
