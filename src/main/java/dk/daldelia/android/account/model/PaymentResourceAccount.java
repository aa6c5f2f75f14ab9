package dk.daldelia.android.account.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Account resource of a payment; also used as the debtor side of every payment.
 */
@SuppressWarnings("WeakerAccess")
public class PaymentResourceAccount extends PaymentResource {
    private static final long serialVersionUID = 1L;

    private AccountImpl account;

    public PaymentResourceAccount() {
        // Every instance, including subclasses and those Jackson builds through this constructor,
        // starts typed as ACCOUNT.
        setPaymentResourceType(PaymentResourceType.ACCOUNT);
    }

    /**
     * Jackson reads the account from JSON through the setter but never writes it back out.
     */
    @JsonIgnore
    public AccountImpl getAccount() {
        return account;
    }

    @JsonProperty
    public void setAccount(AccountImpl account) {
        this.account = account;
    }

    /**
     * Create payment resource to be used when performing payment
     * @param id for account id
     * @return account payment resource with the given id
     */
    public static PaymentResourceAccount create(String id){
        PaymentResourceAccount resource = new PaymentResourceAccount();
        resource.setId(id);
        resource.setPaymentResourceType(PaymentResourceType.ACCOUNT);
        return resource;
    }

    public static PaymentResourceAccount create(Account account) {
        // Only the id is carried over, and account must be non-null.
        return create(account.getId());
    }

}
