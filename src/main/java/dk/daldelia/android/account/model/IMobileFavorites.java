/*
 * Declares a store of favorite accounts that reads and sets an account's favorite state, reports a
 * modification value and whether it is full, and lists its accounts.
 */
package dk.daldelia.android.account.model;

import java.io.Serializable;
import java.util.List;

public interface IMobileFavorites extends Serializable {

    boolean isFavorite(Account account);

    void setFavorite(Account account, boolean isFavorite);

    long modified();

    boolean isFull();

    List<Account> getAccounts();
}
