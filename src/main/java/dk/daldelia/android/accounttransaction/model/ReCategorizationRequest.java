/*
 * Carries a request to move one transaction into another sub-category: a transaction key stored as
 * given, and a sub-category key built from two integer ids. Both keys are typed as Object.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class ReCategorizationRequest implements RestApiModel {
  private static final long serialVersionUID = 1L;

  private Object transactionEntityKey;
  private Object subCategoryEntityKey;

  public Object getTransactionEntityKey() {
    return transactionEntityKey;
  }

  public void setTransactionEntityKey(final Object transactionEntityKey) {
    this.transactionEntityKey = transactionEntityKey;
  }

  public Object getSubCategoryEntityKey() {
    return subCategoryEntityKey;
  }

  /**
   * Builds a fresh EntityKey on each call with both ids as decimal strings, so (3, 17) gives
   * categoryId "3" and subCategoryId "17". Any earlier key is replaced, not merged.
   */
  public void setSubCategoryEntityKey(int categoryId, int subCategoryId) {
    EntityKey mySubCategoryEntityKey = new EntityKey();
    mySubCategoryEntityKey.put("categoryId", Integer.toString(categoryId));
    mySubCategoryEntityKey.put("subCategoryId", Integer.toString(subCategoryId));
    this.subCategoryEntityKey = mySubCategoryEntityKey;
  }
}
