package dk.daldelia.mobilebank.configuration;

import dk.daldelia.android.configuration.BankConfiguration;

/**
 * What the app's configurations offer beyond the bank configuration and the feature
 * configurations.
 */
public interface AppConfiguration extends BankConfiguration {

    boolean isBusinessApp();

    boolean useMobileFavorites();

    int getSecurityModel();
}
