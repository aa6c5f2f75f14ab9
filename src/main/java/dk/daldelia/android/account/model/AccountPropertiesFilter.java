/*
 * Holds five boolean criteria for selecting accounts: include credit accounts, include debit
 * accounts, include loans, only favorites and only queryable. The single constructor requires all
 * five, and each one can be changed afterwards through its setter. The getters use the get prefix
 * rather than is.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

public class AccountPropertiesFilter implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private boolean includeCreditAccounts;
    private boolean includeDebitAccounts;
    private boolean includeLoans;
    private boolean onlyFavorites;
    private boolean onlyQueryable;

    /**
     * All five parameters are booleans in the order credit, debit, loans, favorites, queryable, so
     * the compiler cannot catch two swapped arguments. For example, true, false, false, true,
     * false asks for credit accounts and favorites only.
     */
    public AccountPropertiesFilter(final boolean includeCreditAccounts, final boolean includeDebitAccounts, final boolean includeLoans,
            final boolean onlyFavorites, final boolean onlyQueryable) {
        this.includeCreditAccounts = includeCreditAccounts;
        this.includeDebitAccounts = includeDebitAccounts;
        this.includeLoans = includeLoans;
        this.onlyFavorites = onlyFavorites;
        this.onlyQueryable = onlyQueryable;
    }

    public boolean getIncludeCreditAccounts() {
        return includeCreditAccounts;
    }

    public void setIncludeCreditAccounts(final boolean includeCreditAccounts) {
        this.includeCreditAccounts = includeCreditAccounts;
    }

    public boolean getIncludeDebitAccounts() {
        return includeDebitAccounts;
    }

    public void setIncludeDebitAccounts(final boolean includeDebitAccounts) {
        this.includeDebitAccounts = includeDebitAccounts;
    }

    public boolean getIncludeLoans() {
        return includeLoans;
    }

    public void setIncludeLoans(final boolean includeLoans) {
        this.includeLoans = includeLoans;
    }

    public boolean getOnlyFavorites() {
        return onlyFavorites;
    }

    public void setOnlyFavorites(final boolean onlyFavorites) {
        this.onlyFavorites = onlyFavorites;
    }

    public boolean getOnlyQueryable() {
        return onlyQueryable;
    }

    public void setOnlyQueryable(final boolean onlyQueryable) {
        this.onlyQueryable = onlyQueryable;
    }

    
}
