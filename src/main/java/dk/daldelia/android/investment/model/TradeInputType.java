package dk.daldelia.android.investment.model;

/**
 * Whether the trade form takes a number of securities or an amount of money.
 */
public enum TradeInputType {
    QUANTITY,
    AMOUNT
}
