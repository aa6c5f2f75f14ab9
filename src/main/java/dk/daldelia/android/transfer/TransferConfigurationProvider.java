package dk.daldelia.android.transfer;

/**
 * A singleton that holds the {@link TransferConfiguration}. Set this in a Application subclass.
 */
public class TransferConfigurationProvider {
    /**
     * Static and null until set, so the getter returns null if nothing was configured.
     */
    private static TransferConfiguration mTransferConfiguration;

    /**
     * Sets the {@link TransferConfiguration} instance. May only be called once.
     * @param transferConfiguration The transferConfiguration to set in this singleton.
     */
    public static void setTransferConfiguration(TransferConfiguration transferConfiguration) {
        if (mTransferConfiguration != null)
            throw new IllegalStateException("TransferConfiguration already set.");
        mTransferConfiguration = transferConfiguration;
    }

    /**
     * Get the current TransferConfiguration.
     * @return the current TransferConfiguration
     */
    public static TransferConfiguration getTransferConfiguration() {
        return mTransferConfiguration;
    }
}
