package dk.daldelia.android;

/**
 * Notified through GenericListener when the user asks for fresh data.
 */
public interface OnUserRequestRefresh {

    void refreshed();
}
