package dk.daldelia.android.model;

/**
 * How a created transfer or payment was handled: signed, put in the outtray, or sent as an
 * account-to-account transfer.
 */
public enum TransferType {
    sign,
    outtray,
    KTO
}
