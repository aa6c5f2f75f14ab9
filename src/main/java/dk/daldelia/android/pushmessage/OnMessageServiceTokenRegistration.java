package dk.daldelia.android.pushmessage;

/**
 * Told (through GenericListener) how the registration of the push token with the bank went.
 */
public interface OnMessageServiceTokenRegistration {

    void onRegistrationSuccess();

    void onRegistrationError();
}
