/*
 * Holds the basic fields of an account as a REST model: an entity key, currency, id, type, a
 * localized account id and a name. Two getters, getType and getOwnName, return an empty string in
 * place of null, while getName and the other getters return their fields unchanged. The
 * localizedAccountId and name fields are protected, so subclasses such as AccountImpl read them
 * directly.
 */
package dk.daldelia.android.account.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

public class AccountBase implements RestApiModel {
    private EntityKey entityKey;

    private CurrencyType currency;
    private String id;
    private String type;

    protected String localizedAccountId;

    protected String name;

    public void setType(String type) {
        this.type = type;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(EntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public String getLocalizedAccountId() {
        return localizedAccountId;
    }

    public void setLocalizedAccountId(String localizedAccountId) {
        this.localizedAccountId = localizedAccountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrency(CurrencyType currency) {
        this.currency = currency;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        // Null becomes "" so callers can compare or display the type without a null check.
        return type == null ? "" : type;
    }

    public CurrencyType getCurrency() {
        return this.currency;
    }

    /**
     * Ignored for JSON, so this null-safe view of name is not written as a separate property;
     * getName still returns null when the name is unset.
     */
    @JsonIgnore
    public String getOwnName() {
        return this.name == null ? "" : this.name;
    }

}
