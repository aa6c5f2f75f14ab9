package dk.daldelia.android.pushmessage;

/**
 * The push service a device token belongs to; its name is sent when the token is registered with
 * the bank.
 */
public enum MessageService {
    FCM
}
