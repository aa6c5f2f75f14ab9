package dk.daldelia.android.investment.model;

/**
 * Direction of a trade order.
 */
public enum TradeType {
    BUY,
    SELL
}
