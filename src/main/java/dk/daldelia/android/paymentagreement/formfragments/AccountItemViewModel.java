/*
 * Immutable, serializable value that pairs an integer view type with an account and an optional
 * text.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import dk.daldelia.android.account.model.Account;

import java.io.Serializable;

public class AccountItemViewModel implements Serializable {

    private final int viewType;
    private final Account account;
    private final String text;

    /**
     * Delegates with a null text, so getText() returns null for items built this way and callers
     * must handle that.
     */
    public AccountItemViewModel(int viewType, Account account) {
        this(viewType, account, null);
    }

    public AccountItemViewModel(int viewType, Account account, String text) {
        this.viewType = viewType;
        this.account = account;
        this.text = text;
    }

    public int getViewType() {
        return viewType;
    }

    public Account getAccount() {
        return account;
    }

    public String getText() {
        return text;
    }
}
