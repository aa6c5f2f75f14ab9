/*
 * Returns, in their original order, the accounts whose includedInSpending is true; a null array
 * gives an empty list rather than null.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.account.model.Account;

import java.util.ArrayList;

public class SpendingOverviewHelper {

    public static ArrayList<Account> getAvailableAccounts(Account[] accounts) {
        ArrayList<Account> availableAccounts = new ArrayList<Account>();

        if (accounts == null) {
            return availableAccounts;
        }

        // Every element must be non-null, since each one is asked includedInSpending.
        for (Account account : accounts) {
            if (account.includedInSpending()) {
                availableAccounts.add(account);
            }
        }

        return availableAccounts;
    }
}
