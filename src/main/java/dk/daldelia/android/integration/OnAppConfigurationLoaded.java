package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when the bank's app configuration has been loaded.
 */
public interface OnAppConfigurationLoaded {

    void onAppConfigurationLoaded();
}
