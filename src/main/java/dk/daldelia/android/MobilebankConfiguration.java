package dk.daldelia.android;

import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration;

/**
 * The name the core code reaches the app's one configuration by: getInstance() and CountryCode are
 * MobilebankAppConfiguration's.
 */
public class MobilebankConfiguration extends MobilebankAppConfiguration {
}
