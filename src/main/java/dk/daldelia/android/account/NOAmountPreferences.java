/*
 * Display rules for account amounts: the available amount is primary and the booked amount is
 * secondary, with formatting done by MobilebankConfiguration.
 */
package dk.daldelia.android.account;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;

public class NOAmountPreferences implements AmountPreferences {

    public NOAmountPreferences() {
        // Do nothing
    }

    public boolean isPrimaryAmountPositive(final Account item) {
        // Zero counts as positive.
        return item.getAvailableAmount().getValue() >= 0;
    }

    public boolean isSecondaryAmountPositive(final Account item) {
        // Treated as negative only when the amount is shown and below zero; a hidden balance of
        // -100 still returns true.
        return !(item.isShowAvailableAmount() && item.getAmount().getValue() < 0);
    }

    public Amount getPrimaryAmount(final Account item) {
        return item.getAvailableAmount();
    }

    public Amount getSecondaryAmount(final Account item) {
        return item.getAmount();
    }

    public String getPrimaryAmountText(Account item) {
        return MobilebankConfiguration.getInstance().formatAmount(
                item.getAvailableAmount(), false);

    }

    public String getSecondaryAmountText(Account item) {
        // When the amount is shown, the balance is formatted (second argument true) into the
        // balance label. Otherwise only the currency is formatted.
        if (item.isShowAvailableAmount()) {
            String amountBalance = MobilebankConfiguration.getInstance()
                    .formatAmount(item.getAmount(), true);
            return MobilebankApplication.getMobilbankApplication()
                    .getString(R.string.accounts_balance_label_android, amountBalance);
        } else {
            return MobilebankConfiguration.getInstance().formatAmountCurrency(
                    item.getCurrency());
        }

    }

}
