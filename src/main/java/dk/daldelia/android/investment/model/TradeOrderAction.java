package dk.daldelia.android.investment.model;

/**
 * Whether the trade form creates a new order or edits an existing one.
 */
public enum TradeOrderAction {
    CREATE,
    EDIT
}
