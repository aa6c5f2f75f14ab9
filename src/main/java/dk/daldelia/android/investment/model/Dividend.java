package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A dividend paid per security on a date.
 */
public class Dividend implements RestApiModel {

    private Timestamp date;
    private Amount amount;

    public Timestamp getDate() {
        return date;
    }

    public Amount getAmount() {
        return amount;
    }
}
