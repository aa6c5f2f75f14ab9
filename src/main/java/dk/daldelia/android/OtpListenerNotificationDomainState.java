package dk.daldelia.android;

/**
 * The domain a signed transaction belongs to, so the listeners of that domain can be told when it
 * is signed.
 */
public enum OtpListenerNotificationDomainState {
    ALL,
    EINVOICE,
    NOTIFICATION,
    PAYMENT_AGREEMENT,
    PSD2,
    WALLET
}
