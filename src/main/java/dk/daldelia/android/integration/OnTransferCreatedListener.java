package dk.daldelia.android.integration;

import dk.daldelia.android.model.TransferType;

/**
 * Notified through GenericListener when a giro payment or a transfer has been created.
 */
public interface OnTransferCreatedListener {

    void giroCreated(TransferType transferType);

    void transferCreated(TransferType transferType);
}
