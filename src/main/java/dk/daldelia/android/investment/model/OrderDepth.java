package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * One level of the market depth: the bid and the ask at that level.
 */
public class OrderDepth implements RestApiModel {

    private Level bid;
    private Level ask;

    public Level getBid() {
        return bid;
    }

    public Level getAsk() {
        return ask;
    }

    /**
     * The quantity offered at a price.
     */
    public static class Level implements RestApiModel {

        private Quantity quantity;
        private Amount price;

        public Quantity getQuantity() {
            return quantity;
        }

        public Amount getPrice() {
            return price;
        }
    }
}
