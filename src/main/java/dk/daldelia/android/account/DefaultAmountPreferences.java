/*
 * Supplies an account's two displayed amounts for account rows: the account amount as primary and
 * the available amount as secondary, each as a value, a sign test and display text. The secondary
 * sign and text depend on the account's show-available flag. When the flag is off, the secondary
 * sign reports positive and the text shows only the account currency.
 */
package dk.daldelia.android.account;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;

public class DefaultAmountPreferences implements AmountPreferences {
	public DefaultAmountPreferences() {
	}
	
	@Override
	public boolean isPrimaryAmountPositive(Account account) {
		Amount value = account.getAmount();
		// A null amount counts as not positive, while zero counts as positive: 0 and 12.5 give
		// true, -3 gives false.
		return value != null && value.getValue() >= 0;
	}
	
	@Override
	public boolean isSecondaryAmountPositive(Account account) {
		if (account.isShowAvailableAmount()) {
			Amount availableAmount = account.getAvailableAmount();
			return availableAmount != null && availableAmount.getValue() >= 0;
		} else {
			// With the available amount hidden, this reports positive whatever that amount holds.
			return true;
		}
	}
	
	@Override
	public Amount getPrimaryAmount(Account account) {
		return account.getAmount();
	}
	
	@Override
	public Amount getSecondaryAmount(Account account) {
		// Returned whether or not the account shows its available amount, unlike the secondary
		// text and sign methods.
		return account.getAvailableAmount();
	}
	
	@Override
	public String getPrimaryAmountText(Account account) {
		return MobilebankConfiguration.getInstance().formatAmount(account.getAmount(), false);
	}
	
	@Override
	public String getSecondaryAmountText(Account account) {
		if (account.isShowAvailableAmount()) {
			String availableAmountText = MobilebankConfiguration.getInstance().formatAmount(account.getAvailableAmount(), true);
			return MobilebankApplication.getMobilbankApplication().getString(R.string.accounts_available_label_android, availableAmountText);
		} else {
			// Without the available amount, the secondary line carries only the account's
			// formatted currency.
			return MobilebankConfiguration.getInstance().formatAmountCurrency(account.getCurrency());
		}
	}
}
