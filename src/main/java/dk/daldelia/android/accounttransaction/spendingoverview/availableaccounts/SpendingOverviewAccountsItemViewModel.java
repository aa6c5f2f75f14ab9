/*
 * Wraps one Account as a row of the account-selection list. Its selected flag starts from
 * includedInSpending() and afterwards changes only through setSelected, which leaves the wrapped
 * Account unchanged. The name and formatted id are read straight from the Account.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts;

import dk.daldelia.android.account.model.Account;

public class SpendingOverviewAccountsItemViewModel {

    private Account mAccount;
    private boolean isSelected;

    public SpendingOverviewAccountsItemViewModel(Account account) {
        mAccount = account;
        isSelected = account.includedInSpending();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public String getFormattedId() {
        return mAccount.getFormattedId();
    }

    public String getName() {
        return mAccount.getOwnName();
    }

    public Account getOriginalAccount() {
        return mAccount;
    }
}
