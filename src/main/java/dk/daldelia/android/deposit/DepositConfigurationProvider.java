package dk.daldelia.android.deposit;

/**
 * A singleton that holds the {@link DepositConfiguration}. Set this in a Application subclass.
 */
public class DepositConfigurationProvider {
    /**
     * Static and null until set, so the getter returns null if nothing was configured.
     */
    private static DepositConfiguration mDepositConfiguration;

    /**
     * Sets the {@link DepositConfiguration} instance. Should be called from an {@link android.app.Application} subclass,
     * since it is guaranteed to be called before any other code.
     * @param depositConfiguration The depositConfiguration to set in this singleton.
     */
    public static void setDepositConfiguration(DepositConfiguration depositConfiguration){
        // It can be set only once; a second call throws even with the same instance. Setting null
        // leaves it unset.
        if (mDepositConfiguration != null)
            throw new IllegalStateException("DepositConfiguration already set.");
        mDepositConfiguration = depositConfiguration;
    }

    /**
     * Get the current DepositConfiguration.
     * @return the current DepositConfiguration
     */
    public static DepositConfiguration getDepositConfiguration(){
        return mDepositConfiguration;
    }
}
