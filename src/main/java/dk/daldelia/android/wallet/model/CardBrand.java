package dk.daldelia.android.wallet.model;

/**
 * The payment network brand of a card; a co-branded card has a primary and a secondary brand.
 */
public enum CardBrand {
    VISA, DANKORT, BANK_AXEPT, MAESTRO, MASTER_CARD
}
