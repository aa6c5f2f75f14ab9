/*
 * Represents a reserved amount as an AccountTransaction whose fields are all final and are filled
 * by Jackson from five JSON properties. The interface getters map onto those fields: text is the
 * description, date is the creation date, and balance is the calculated amount. Members with no
 * reservation counterpart return null, namely entity key, clearing type, sign date, original text,
 * and the spending-overview labels and icon. Callers must therefore handle null for them.
 */
package dk.daldelia.android.accounttransaction.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.LabelValuePair;

import java.util.ArrayList;
import java.util.Date;

public class Reservation implements AccountTransaction {
  private static final long serialVersionUID = 1L;

  private final Amount amount;
  private final Amount calculatedAmount;
  private final ArrayList<LabelValuePair> labelValuePair;
  private final String description;
  private final Date createDate;

  /**
   * Jackson matches each argument to its JSON property by name, so a property missing from the
   * JSON arrives as null. The label list reference is stored as passed in.
   */
  @JsonCreator
  public Reservation(@JsonProperty("amount") final Amount amount,
                     @JsonProperty("calculatedAmount") final Amount calculatedAmount,
                     @JsonProperty("labelValuePair") final ArrayList<LabelValuePair> labelValuePair,
                     @JsonProperty("description") final String description,
                     @JsonProperty("createDate") final Date createDate) {
    this.amount = amount;
    this.calculatedAmount = calculatedAmount;
    this.labelValuePair = labelValuePair;
    this.description = description;
    this.createDate = createDate;
  }

  @Override
  public TransactionType getTransactionType() {
    return TransactionType.RESERVATION;
  }

  @Override
  public String getText() {
    return description;
  }

  @Override
  public Date getDate() {
    return getCreateDate();
  }

  @Override
  public Amount getAmount() {
    return amount;
  }

  public Amount getCalculatedAmount() {
    return calculatedAmount;
  }

  /**
   * Reports the calculated amount rather than the raw amount, so balance and amount can differ for
   * the same reservation.
   */
  @Override
  public Amount getBalance() {
    return getCalculatedAmount();
  }

  public ArrayList<LabelValuePair> getLabelValuePair() {
    return labelValuePair;
  }

  public Date getCreateDate() {
    return createDate;
  }

  /**
   * No key is kept, so any lookup by entity key gets null for a reservation.
   */
  @Override
  public Object getEntityKey() {
    return null;
  }

  @Override
  public ClearingType getDayClearing() {
    return null;
  }

  @Override
  public Date getSignDate() {
    return null;
  }

  @Override
  public String getOriginalText() {
    return null;
  }

  @Override
  @JsonIgnore
  public String getSpendingOverviewCategoryLabel() {
    return null;
  }

  @Override
  @JsonIgnore
  public Icon getSpendingOverviewIcon() {
    return null;
  }

  @Override
  @JsonIgnore
  public String getSpendingOverviewSubCategoryLabel() {
    return null;
  }

}
