/*
 * Holds one process-wide SharedPaymentConfiguration in a static field; the setter fills it once,
 * and the getter returns it, or null until it is set.
 */
package dk.daldelia.android.sharedpayment;

public class SharedPaymentConfigurationProvider {

    private static SharedPaymentConfiguration mSharedPaymentConfiguration;

    /**
     * Sets the SharedPaymentConfiguration - may only be called once
     */
    public static void setSharedPaymentConfiguration(SharedPaymentConfiguration sharedPaymentConfiguration) {
        // A second call throws IllegalStateException even when given the same object; passing null
        // leaves the field unset, so a later call still succeeds.
        if (mSharedPaymentConfiguration != null) {
            throw new IllegalStateException("configuration already set");
        }
        mSharedPaymentConfiguration = sharedPaymentConfiguration;
    }

    public static SharedPaymentConfiguration getSharedPaymentConfiguration() {
        return mSharedPaymentConfiguration;
    }
}
