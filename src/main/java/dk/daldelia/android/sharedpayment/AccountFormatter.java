package dk.daldelia.android.sharedpayment;

import android.text.TextUtils;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;

/**
 * Formatter for formatting account ids to show to the user.
 * 
 */
public class AccountFormatter {

	/**
	 * Get the actual text for the account. The account is looked up by id and
	 * its 'own name' is used. If the account or its own name is missing, then
	 * the accountId will be formatted using the configured formatter.
	 * 
	 * @param accountId Used to look up the account and to format if not available from 'own name'
	 * @return the actual text to use to describe the account, or null if the accountId is empty
	 */
	public static String getAccountText(final String accountId) {
		// Null or empty ids give null. A missing account or an empty own name falls back to the
		// formatted id.
		String res = null;

		if (!TextUtils.isEmpty(accountId)) {
			final Account account = AccountService.getAccountById(accountId);
			if ((account != null) && !TextUtils.isEmpty(account.getOwnName())) {
				res = account.getOwnName();
			} else {
				res = MobilebankApplication.getConfiguration().getAccountIdFormatter().formatAccount(accountId);
			}
		}

		return res;
	}
}
