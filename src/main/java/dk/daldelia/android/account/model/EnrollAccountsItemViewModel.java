/*
 * Pairs an AccountBase with a selected flag for one row of an account enrollment list; both are
 * set in the constructor and can be changed later. Because it is Serializable, the account it
 * holds must also be serializable for the item to be written.
 */
package dk.daldelia.android.account.model;

import java.io.Serializable;

public class EnrollAccountsItemViewModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private AccountBase mAccount;
    private boolean mIsSelected;

    public EnrollAccountsItemViewModel(final AccountBase account, final boolean isSelected) {
        super();
        this.mAccount = account;
        this.mIsSelected = isSelected;
    }

    public AccountBase getAccount() {
        return mAccount;
    }

    public void setAccount(final AccountBase mAccount) {
        this.mAccount = mAccount;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(final boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }
}
