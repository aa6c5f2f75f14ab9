/*
 * Holds a single static AccountConfiguration. Once a non-null one is set, any later
 * setAccountConfiguration call throws IllegalStateException, and getInstance returns null before
 * that.
 */
package dk.daldelia.android.account;

public class AccountConfigurationProvider {

    private static AccountConfiguration mAccountConfiguration;

    public static void setAccountConfiguration(final AccountConfiguration accountConfiguration) {
        if (mAccountConfiguration != null) {
            throw new IllegalStateException("accountConfigurationProvider allready created");
        }
        else {
            mAccountConfiguration = accountConfiguration;
        }
    }

    public static AccountConfiguration getInstance() {
        return mAccountConfiguration;
    }
}
