package dk.daldelia.android.fingerprint;

/**
 * Told by FingerprintKeystoreManager how a fingerprint authentication goes.
 */
public interface FingerprintAuthentication {

    /**
     * The finger was accepted and the keystore cipher is ready to encrypt (enabling fingerprint).
     */
    void onAuthenticationSucceededAwaitingEncryption();

    /**
     * The finger was accepted and the keystore cipher is ready to decrypt (using fingerprint).
     */
    void onAuthenticationSucceededAwaitingDecryption();

    /**
     * The finger was not recognised; the sensor keeps listening.
     */
    void onAuthenticationFailed(String message);

    /**
     * The sensor gave up (e.g. too many attempts or cancelled).
     */
    void onAuthenticationError(int errorCode, String errString);

    /**
     * A hint for the user, e.g. to move the finger.
     */
    void onAuthenticationHelp(int helpMsgId, String helpString);

    /**
     * The keystore or cipher could not be set up.
     */
    void onFingerprintProcessFailed(String message);

    /**
     * The device can't do fingerprint authentication now (no sensor, no enrolled fingers, ...).
     */
    void onFingerprintCapabilityCheckFailed(String message);
}
