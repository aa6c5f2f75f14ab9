package dk.daldelia.android.account.model;

/**
 * What a payment resource points at; sent and read by name.
 */
public enum PaymentResourceType {
    ACCOUNT,
    PAYMENT_CARD
}
