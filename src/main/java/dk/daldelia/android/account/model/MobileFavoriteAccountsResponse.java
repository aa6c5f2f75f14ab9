/*
 * Holds one IMobileFavorites instance, which is null until it is set.
 */
package dk.daldelia.android.account.model;

public class MobileFavoriteAccountsResponse {

    private IMobileFavorites mobileFavorites;

    public IMobileFavorites getMobileFavorites() {
        return mobileFavorites;
    }

    public void setMobileFavorites(final IMobileFavorites mobileFavorites) {
        this.mobileFavorites = mobileFavorites;
    }
}
