/*
 * Describes one row of a favorite accounts list: an int type, a text, an optional Account and a
 * selected flag, all of which can be changed after construction.
 */
package dk.daldelia.android.account.model;

import java.io.Serializable;

public class FavoriteAccountsItemViewModel implements Serializable {

    private int mType;
    private String mText;
    private Account mAccount;
    private boolean mIsSelected;

    /**
     * For rows that carry only a type and a text: the account is null and the row starts
     * unselected.
     */
    public FavoriteAccountsItemViewModel(final int type, final String text) {
        this(type, text, null, false);
    }

    public FavoriteAccountsItemViewModel(final int type, final String text, final Account account, final boolean isSelected) {
        super();
        this.mType = type;
        this.mText = text;
        this.mAccount = account;
        this.mIsSelected = isSelected;
    }

    public int getType() {
        return mType;
    }

    public void setType(final int mType) {
        this.mType = mType;
    }

    public String getText() {
        return mText;
    }

    public void setText(final String mText) {
        this.mText = mText;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(final boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(final Account mAccount) {
        this.mAccount = mAccount;
    }
}
