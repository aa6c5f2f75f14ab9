/*
 * Extends the base account with balances, a sort number and a nested AccountProperties object, and
 * answers the Account interface's capability questions from that object. Every capability getter
 * returns false when accountProperties is null, and the three amount getters return
 * Amount.NULL_VALUE in place of null, so callers need no null check. Identity is the id alone:
 * equals and hashCode both use getId, so two instances with the same id are equal whatever their
 * balances.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.Amount;

public class AccountImpl extends AccountBase implements Account {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; each flag method below checks for null before reading it.
     */
    protected AccountProperties accountProperties;

    private Amount amount;
    private Amount availableAmount;
    private Amount reservedAmount;
    private int sortNumber;

    @Override
    public String getFormattedId() {
        // Returns the inherited localizedAccountId field, not the raw id.
        return localizedAccountId;
    }

    public AccountProperties getAccountProperties() {
        return accountProperties;
    }

    public void setAccountProperties(AccountProperties accountProperties) {
        this.accountProperties = accountProperties;
    }

    @Override
    public Amount getAmount() {
        // An unset balance becomes the shared Amount.NULL_VALUE, so these getters never return
        // null.
        return amount == null ? Amount.NULL_VALUE : amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public Amount getAvailableAmount() {
        return availableAmount == null ? Amount.NULL_VALUE : availableAmount;
    }

    public void setAvailableAmount(Amount availableAmount) {
        this.availableAmount = availableAmount;
    }

    @Override
    public Amount getReservedAmount() {
        return reservedAmount == null ? Amount.NULL_VALUE : reservedAmount;
    }

    public void setReservedAmount(Amount reservedAmount) {
        this.reservedAmount = reservedAmount;
    }

    @Override
    public int getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(int sortNumber) {
        this.sortNumber = sortNumber;
    }

    @Override
    public boolean isFavorite() {
        return accountProperties != null && accountProperties.isFavorite();
    }

    @Override
    public boolean isCanRename() {
        return accountProperties != null && accountProperties.isCanRename();
    }

    @Override
    public boolean isShowAvailableAmount() {
        return accountProperties != null && accountProperties.isShowAvailableAmount();
    }

    @Override
    public boolean isCreditAccount() {
        return accountProperties != null && accountProperties.isCreditable();
    }

    @Override
    public boolean isDebetAccount() {
        return accountProperties != null && accountProperties.isDebitable();
    }

    @Override
    public boolean mayShowAccountMovement() {
        // Account movement, account terms and giro use all follow the single mayQuery flag.
        return accountProperties != null && accountProperties.isMayQuery();
    }

    @Override
    public boolean mayShowAccountTerms() {
        return accountProperties != null && accountProperties.isMayQuery();
    }

    @Override
    public boolean mayUseInGiro() {
        return accountProperties != null && accountProperties.isMayQuery();
    }

    @Override
    public boolean isLiquidityZone() {
        return accountProperties != null && accountProperties.isLiquidityZone();
    }
    
    @Override
    public boolean includedInSpending(){
        return accountProperties != null && accountProperties.isIncludedInSpending();
    }

    @Override
    public boolean supportFuturePayments() {
        // Always true, whatever accountProperties holds.
        return true;
    }

    @Override
    public String getAccountNumberQuery() {
        // The query key is the plain id, not the localized one.
        return getId();
    }

    @Override
    public boolean isLoan() {
        if (accountProperties == null){
            return false;
        } else {
            return accountProperties.isLoan();
        }
    }

    @Override
    public int hashCode(){
        // Only the id feeds the hash, which keeps it in line with equals: a null id gives 31 * 1 +
        // 0 = 31, and any other id gives 31 + id.hashCode().
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals an AccountImpl even
        // when the ids match.
        if (getClass() != obj.getClass())
            return false;
        AccountImpl other = (AccountImpl) obj;
        // Two null ids count as equal; otherwise String.equals decides.
        if (getId() == null) {
            if (other.getId() != null)
                return false;
        } else if (!getId().equals(other.getId()))
            return false;
        return true;
    }

	@Override
	public String getAgreementId() {
		// Always null for this type.
		return null;
	}
}
