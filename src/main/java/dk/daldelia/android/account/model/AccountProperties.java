/*
 * Carries the per-account permission and classification flags that AccountImpl reads to answer its
 * capability questions. Each flag is a primitive boolean, so a flag that is never set stays false.
 * Only liquidityZone is bound to a differently spelled JSON key.
 */
package dk.daldelia.android.account.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class AccountProperties implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private boolean showAvailableAmount;
    private boolean canRename;
    private boolean favorite;
    /**
     * This one flag backs three AccountImpl answers: account movement, account terms and giro use.
     */
    private boolean mayQuery;
    private boolean debitable;
    private boolean creditable;
    private boolean loan;
    /**
     * The JSON key is spelled likvidityZone while the field and its accessors use liquidityZone;
     * changing either side breaks the mapping.
     */
    @JsonProperty("likvidityZone")
    private boolean liquidityZone;
    private boolean includedInSpending;
    
    public boolean isCanRename() {
        return canRename;
    }

    public void setCanRename(final boolean canRename) {
        this.canRename = canRename;
    }

    public boolean isShowAvailableAmount() {
        return showAvailableAmount;
    }

    public void setShowAvailableAmount(final boolean showAvailableAmount) {
        this.showAvailableAmount = showAvailableAmount;
    }

    public boolean isDebitable() {
        return debitable;
    }

    public void setDebitable(final boolean debitable) {
        this.debitable = debitable;
    }

    public boolean isCreditable() {
        return creditable;
    }

    public void setCreditable(final boolean creditable) {
        this.creditable = creditable;
    }

    public boolean isMayQuery() {
        return mayQuery;
    }

    public void setMayQuery(final boolean mayQuery) {
        this.mayQuery = mayQuery;
    }

    public boolean isLoan() {
        return loan;
    }

    public void setLoan(final boolean loan) {
        this.loan = loan;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(final boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isLiquidityZone() {
        return liquidityZone;
    }

    public void setLiquidityZone(final boolean liquidityZone) {
        this.liquidityZone = liquidityZone;
    }

    public boolean isIncludedInSpending() {
        return includedInSpending;
    }

    public void setIncludedInSpending(boolean includedInSpending) {
        this.includedInSpending = includedInSpending;
    }

}
