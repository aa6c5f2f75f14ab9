package dk.daldelia.android.wallet.model;

/**
 * The outcome of a card action for one card of the request.
 */
public enum DataStatusType {
    SUCCESS, ERROR
}
