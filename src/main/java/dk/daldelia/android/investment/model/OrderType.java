package dk.daldelia.android.investment.model;

/**
 * How an order is executed: at once at the quoted instant price, at market, as a plain order, or
 * with a price limit. UNKNOWN stands for a tab without an order type.
 */
public enum OrderType {
    INSTANT,
    MARKET,
    ORDER,
    LIMITORDER,
    UNKNOWN
}
