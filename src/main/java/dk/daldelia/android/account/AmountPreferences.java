/*
 * Declares how an account's primary and secondary amounts are picked, given as text and tested for
 * sign, leaving each implementation to choose the figures.
 */
package dk.daldelia.android.account;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;

public interface AmountPreferences {
    String getPrimaryAmountText(Account account);

    String getSecondaryAmountText(Account account);

    Amount getPrimaryAmount(Account account);

    Amount getSecondaryAmount(Account account);

    boolean isPrimaryAmountPositive(Account account);

    boolean isSecondaryAmountPositive(Account account);
}
