package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The instant price of one side, with the smallest and largest quantity it is good for.
 */
public class PriceLimit implements RestApiModel {

    private BaseAmount value;
    private Quantity minimum;
    private Quantity maximum;

    public BaseAmount getValue() {
        return value;
    }

    public Quantity getMinimum() {
        return minimum;
    }

    public Quantity getMaximum() {
        return maximum;
    }
}
