/*
 * Mutable movement transaction implementing the Transaction interface over stored fields. The
 * payment date is kept as a Joda LocalDate and converted to a java.util.Date on each date or
 * sign-date read, and the text getter returns the label. The spending-overview getters go through
 * the overridable icon and label getters, so a subclass that overrides those getters changes what
 * the overview shows. Reconciled is always false, and the clearing type is always Standard.
 */
package dk.daldelia.android.accounttransaction.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.model.Amount;

import java.util.Date;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Transaction data
 */
public class TransactionImpl implements Transaction {
    private static final long serialVersionUID = 1L;

    private Amount amount;
    private Amount balance;

    private Icon icon;
    private String categoryLabel;
    private String subCategoryLabel;
    /**
     * A raw map rather than an EntityKey, returned directly as the interface's entity key.
     */
    private Map<String, Object> entityKey;

    private LocalDate paymentDate;

    private String label;

    private String originalText;

    public TransactionImpl() {
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public String getSubCategoryLabel() {
        return subCategoryLabel;
    }

    public void setSubCategoryLabel(String subCategoryLabel) {
        this.subCategoryLabel = subCategoryLabel;
    }

    @Override
    public Map<String, Object> getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Map<String, Object> entityKey) {
        this.entityKey = entityKey;
    }

    public LocalDate getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(LocalDate paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setBalance(Amount balance) {
        this.balance = balance;
    }

    @Override
    public boolean isReconciled() {
        return false;
    }

    // region Transaction and Movement implementation
  @Override
  public String getOriginalText() {
    return originalText;
  }

  @JsonProperty
  public void setOriginalText(final String originalText) {
    this.originalText = originalText;
  }

  /**
   * Every instance reports MOVEMENT, including subclasses in this package, which don't override
   * it.
   */
  @Override
  public TransactionType getTransactionType() {
        return TransactionType.MOVEMENT;
    }

    @Override
    public String getText() {
        return label;
    }

    /**
     * Date and sign date both derive from the same payment date, so they are always equal, and
     * each call returns a new Date object.
     */
    @Override
    public Date getDate() {
        return getPaymentDateOrNull();
    }

    @Override
    public Amount getAmount() {
        return amount;
    }

    @Override
    public Amount getBalance() {
        return balance;
    }

    @Override
    public ClearingType getDayClearing() {
        return ClearingType.Standard;
    }

    @Override
    public Date getSignDate() {
        return getPaymentDateOrNull();
    }

    /**
     * Uses LocalDate.toDate, which gives the start of that day in the default time zone. The
     * result is null when no payment date was set.
     */
    private Date getPaymentDateOrNull() {
        LocalDate localDate = paymentDate;
        Date date;
        if (localDate != null) {
            date = localDate.toDate();
        } else {
            date = null;
        }
        return date;
    }

    /**
     * Calls the getter rather than reading the field, so a subclass override of getIcon is what
     * gets returned.
     */
    @Override
    public Icon getSpendingOverviewIcon() {
        return getIcon();
    }

    @Override
    public String getSpendingOverviewCategoryLabel() {
        return getCategoryLabel();
    }

    @Override
    public String getSpendingOverviewSubCategoryLabel() {
        return getSubCategoryLabel();
    }

    // endregion
}
