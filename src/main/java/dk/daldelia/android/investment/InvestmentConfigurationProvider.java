package dk.daldelia.android.investment;

/**
 * This class serves as a singleton holder of the Investment configuration.
 * The configuration may be set here once so that it is available for other Java code that may need to reference it.
 */
public class InvestmentConfigurationProvider {

    /**
     * Static, so it keeps the first configuration for the rest of the process.
     */
    private static InvestmentConfiguration mInvestmentConfiguration;

    /**
     * Set the investment configuration that is used from anywhere in the investment library to ensure
     * it is defined only once.
     * @param configuration the unique configuration
     */
    public static void setInvestmentConfiguration(final InvestmentConfiguration configuration) {
        // Any second call throws, even with the same configuration; a null argument leaves the
        // slot unset, so a later call can still set it.
        if (mInvestmentConfiguration != null) {
            throw new IllegalStateException("configuration already set");
        }
        mInvestmentConfiguration = configuration;
    }

    /**
     * Return the investment configuration
     * @return the configuration, or null if none has been set
     */
    public static InvestmentConfiguration getInvestmentConfiguration() {
        return mInvestmentConfiguration;
    }
}
