package dk.daldelia.android.wallet.model;

/**
 * The detailed status of a credit card.
 */
public enum CardStatusType {
    ACTIVE, BLOCKED
}
