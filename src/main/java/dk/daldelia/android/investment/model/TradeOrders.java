package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The agreement's orders: those still open and those completed today.
 */
public class TradeOrders implements RestApiModel {

    private TradeOrderListItem[] active;
    private TradeOrderListItem[] completed;

    public TradeOrderListItem[] getActive() {
        return active;
    }

    public TradeOrderListItem[] getCompleted() {
        return completed;
    }
}
