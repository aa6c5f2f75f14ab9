package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when the list of activities has changed.
 */
public interface OnActivityListChanged {

    void changed();
}
