package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * One notification subscription. A new one has no entity key until the bank has stored it; the
 * key's "agreementNumber" names it when it is changed, deleted or converted.
 */
public class MessageServiceSubscription implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private MessageServiceEventType eventType;
    private EntityKey entityKey;
    private Contact contact;
    private AccountBase account;
    /**
     * Set for the threshold types only.
     */
    private Amount amount;
    /**
     * Set for BALANCE only.
     */
    private Frequency frequency;

    public MessageServiceEventType getEventType() {
        return eventType;
    }

    public void setEventType(MessageServiceEventType eventType) {
        this.eventType = eventType;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(EntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public AccountBase getAccount() {
        return account;
    }

    public void setAccount(AccountBase account) {
        this.account = account;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }
}
