/*
 * Immutable row model for the account list, holding a view type, an optional account and an
 * optional label. It is serializable so the adapter's rows can be kept in saved instance state.
 */
package dk.daldelia.android.sharedpayment.form;

import dk.daldelia.android.account.model.Account;

import java.io.Serializable;

public class AccountItemViewModel implements Serializable {

    private final int viewType;
    private final Account account;
    private final String text;

    /**
     * Account rows use this form and leave the label null; footer rows carry a label and no
     * account.
     */
    public AccountItemViewModel(final int viewType, final Account account) {
        this(viewType, account, null);
    }

    public AccountItemViewModel(final int viewType, final Account account, final String text) {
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
