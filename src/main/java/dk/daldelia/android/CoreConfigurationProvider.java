/*
 * Holds one application-wide CoreConfiguration that can be set only while none is held; the getter
 * returns null until then.
 */
package dk.daldelia.android;

public class CoreConfigurationProvider {

    private static CoreConfiguration mCoreConfiguration;

    public static void setCoreConfiguration(CoreConfiguration mCoreConfiguration) {
        // A second set throws, even with the same object; setting null leaves the slot open for a
        // later set.
        if (CoreConfigurationProvider.mCoreConfiguration != null) {
            throw new IllegalStateException("CoreConfiguration already set.");
        }

        CoreConfigurationProvider.mCoreConfiguration = mCoreConfiguration;
    }

    public static CoreConfiguration getCoreConfiguration() {
        return mCoreConfiguration;
    }
}
