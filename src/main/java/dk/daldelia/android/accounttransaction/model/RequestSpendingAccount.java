/*
 * Marks whether one account counts toward spending, as an account key and a flag that are set once
 * in the constructor and only read afterwards.
 */
package dk.daldelia.android.accounttransaction.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestSpendingAccount implements RestApiModel {

  /**
   * Written to JSON under the name accountKey rather than the field name. Unknown JSON properties
   * are ignored when reading.
   */
  @JsonProperty("accountKey")
  private EntityKey entityKey;
  private boolean includedInSpending;

  public RequestSpendingAccount(final EntityKey entityKey, final boolean includedInSpending) {
    this.entityKey = entityKey;
    this.includedInSpending = includedInSpending;
  }

  public EntityKey getEntityKey() {
    return entityKey;
  }

  public boolean isIncludedInSpending() {
    return includedInSpending;
  }
}
