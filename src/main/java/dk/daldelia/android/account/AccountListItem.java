package dk.daldelia.android.account;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.ui.ListItemModel;

/**
 * Row model for the account list. The type chooses the layout and view holder. Loader and divider
 * rows carry no account.
 */
public class AccountListItem extends ListItemModel<AccountImpl> {

    /**
     * These values are returned as RecyclerView view types, so they must stay distinct.
     */
    public static final int TYPE_ACCOUNT = 1;

    public static final int TYPE_SHARED_ACCOUNT = 2;

    public static final int TYPE_LOADER = 3;

    public static final int TYPE_DIVIDER = 4;

    public static AccountListItem getLoaderType() {

        // The loader row carries no text. The adapter fills its label from resources.
        return new AccountListItem(null, null, null, null, null, TYPE_LOADER);
    }

    public static AccountListItem getDividerType(String header) {

        // The group label is kept in startTop. Binding calls toString on it, so header must not be
        // null.
        return new AccountListItem(header, null, null, null, null, TYPE_DIVIDER);
    }

    public int getType() {
        return type;
    }

    private final int type;

    /**
     * Account list item
     *
     * @param startTop
     * @param endTop
     * @param startBottom
     * @param endBottom
     * @param domainModel
     */
    public AccountListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, AccountImpl domainModel) {
        // Rows built without an explicit type are plain account rows.
        this(startTop, endTop, startBottom, endBottom, domainModel, TYPE_ACCOUNT);
    }

    /**
     * Account list item
     *
     * @param startTop
     * @param startTopDescription
     * @param endTop
     * @param endTopDescription
     * @param startBottom
     * @param startBottomDescription
     * @param endBottom
     * @param endBottomDescription
     * @param domainModel
     */
    public AccountListItem(CharSequence startTop, CharSequence startTopDescription, CharSequence endTop, CharSequence endTopDescription, CharSequence startBottom, CharSequence startBottomDescription, CharSequence endBottom, CharSequence endBottomDescription, AccountImpl domainModel) {
        this(startTop, startTopDescription, endTop, endTopDescription, startBottom, startBottomDescription, endBottom, endBottomDescription, domainModel, TYPE_ACCOUNT);
    }

    /**
     * Account list item
     *
     * @param startTop
     * @param startTopDescription
     * @param endTop
     * @param endTopDescription
     * @param startBottom
     * @param startBottomDescription
     * @param endBottom
     * @param endBottomDescription
     * @param domainModel
     * @param type
     */
    public AccountListItem(CharSequence startTop, CharSequence startTopDescription, CharSequence endTop, CharSequence endTopDescription, CharSequence startBottom, CharSequence startBottomDescription, CharSequence endBottom, CharSequence endBottomDescription, AccountImpl domainModel, int type) {
        super(startTop, startTopDescription, endTop, endTopDescription, startBottom, startBottomDescription, endBottom, endBottomDescription, domainModel);
        this.type = type;
    }

    /**
     * Account list item
     *
     * @param startTop
     * @param endTop
     * @param startBottom
     * @param endBottom
     * @param domainModel
     * @param type
     */
    public AccountListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, AccountImpl domainModel, int type) {
        super(startTop, endTop, startBottom, endBottom, domainModel);
        this.type = type;
    }

}
