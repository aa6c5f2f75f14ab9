package dk.daldelia.android.integration;

/**
 * Notified through GenericListener after the user has been logged out.
 */
public interface OnLogoutListener {

    void loggedOut(SessionHandler sessionHandler);
}
