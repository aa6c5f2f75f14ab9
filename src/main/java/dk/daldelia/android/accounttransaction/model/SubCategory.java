/*
 * Mutable sub-category record holding an amount, a barometer, a parent category id, an icon, a
 * display label and an entity key. Each is read and written through its own getter and setter with
 * no validation, so any field may be null or replaced at any time.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class SubCategory implements RestApiModel {
  private static final long serialVersionUID = 1L;

  private Amount amount;
  private Barometer barometer;
  /**
   * A plain int, so it reads 0 when never set, while the object fields stay null.
   */
  private int categoryId;
  private Icon icon;
  private String label;
  private EntityKey entityKey;

  public Amount getAmount() {
    return amount;
  }

  public void setAmount(final Amount amount) {
    this.amount = amount;
  }

  public Barometer getBarometer() {
    return barometer;
  }

  public void setBarometer(final Barometer barometer) {
    this.barometer = barometer;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(final int categoryId) {
    this.categoryId = categoryId;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(final Icon icon) {
    this.icon = icon;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public EntityKey getEntityKey() {
    return entityKey;
  }

  public void setEntityKey(final EntityKey entityKey) {
    this.entityKey = entityKey;
  }
}
