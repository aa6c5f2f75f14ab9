package dk.daldelia.android.wallet;

/**
 * Configuration of the wallet module, set through {@link WalletConfigurationProvider} when the
 * application starts (which also loads the module's Koin definitions).
 */
public interface WalletConfiguration {
}
