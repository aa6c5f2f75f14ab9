/*
 * Wraps an account with a display ViewType and an optional group id for use as one row of an
 * account list. An id or name set on the model overrides the account's own values, and the getters
 * fall back to the account when no override is set. Rows built without an account share a single
 * empty AccountImpl, so the account-based getters still have an object to call.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;

import java.io.Serializable;

public class AccountViewModel implements Serializable {
    /**
     * One placeholder instance is shared by every model created with the ViewType-only
     * constructor.
     */
    private static final Account NULL_ACCOUNT = new AccountImpl();
    private static final long serialVersionUID = 1L;
    private final Account account;
    private final ViewType viewType;
    private String id;
    private String name;
    /**
     * Set to -1 by both shorter constructors.
     */
    private final int groupId;

    public AccountViewModel(Account account, ViewType viewType) {
        this(account, viewType, -1);
    }

    public AccountViewModel(ViewType viewType) {
        this(NULL_ACCOUNT, viewType, -1);
    }

    public AccountViewModel(Account account, ViewType viewType, int groupId) {
        this.account = account;
        this.viewType = viewType;
        this.groupId = groupId;
    }

    public String getId() {
        return id == null ? account.getId() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Falls back to the account's own name (getOwnName), not getName, when no override is set.
     */
    public String getName() {
        return name == null? account.getOwnName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return this.account;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public boolean isSelectable() {
        return viewType.selectAble;
    }

    public String getFormattedId() {
        return account.getFormattedId();
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Only PRIMARY and AGREEMENT_ACCOUNT rows report isSelectable as true; the two header types do
     * not.
     */
    public enum ViewType {
        PRIMARY(true),
        SHARED_HEADER(false),
        AGREEMENT_HEADER(false),
        AGREEMENT_ACCOUNT(true);
        final boolean selectAble;
        ViewType(boolean selectAble) {
            this.selectAble = selectAble;
        }
    }
}
