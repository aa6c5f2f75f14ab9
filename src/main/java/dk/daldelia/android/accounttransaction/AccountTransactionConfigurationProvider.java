/*
 * Holds one process-wide AccountTransactionConfiguration that may be set only once and is read
 * through getInstance.
 */
package dk.daldelia.android.accounttransaction;

public class AccountTransactionConfigurationProvider {

	private static AccountTransactionConfiguration mAccountConfiguration;

	public static void setAccountConfiguration(AccountTransactionConfiguration accountConfiguration) {
		// A second assignment throws; getInstance returns null until the first.
		if (mAccountConfiguration != null) {
			throw new IllegalStateException("accountConfigurationProvider allready created");
		} else {
			mAccountConfiguration = accountConfiguration;
		}
	}

	public static AccountTransactionConfiguration getInstance() {
		return mAccountConfiguration;
	}

}
