/*
 * Holds the sub-category id returned after a re-categorization.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

public class ReCategorizationResponse implements RestApiModel {
  private static final long serialVersionUID = 1L;
  /**
   * As a plain int it reads 0 until set.
   */
  int subCategoryId;

  public int getSubCategoryId() {
    return subCategoryId;
  }

  public void setSubCategoryId(final int subCategoryId) {
    this.subCategoryId = subCategoryId;
  }
}
