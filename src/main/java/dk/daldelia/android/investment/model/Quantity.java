package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A number of securities (or a nominal amount) with the text the server formats for it.
 */
public class Quantity implements RestApiModel {

    private double quantity;
    private String localizedQuantity;

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getLocalizedQuantity() {
        return localizedQuantity;
    }
}
