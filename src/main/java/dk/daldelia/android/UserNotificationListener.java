package dk.daldelia.android;

/**
 * Told (through GenericListener) when the user's notification subscriptions have changed.
 */
public interface UserNotificationListener {

    void onUserNotificationsChanged();
}
