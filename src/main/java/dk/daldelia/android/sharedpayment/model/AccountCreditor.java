package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.AccountImpl;

/**
 * A saved creditor payment shown as a receiver account in the account lists. The own name is the
 * name shown in the list; the creditor name, KID and messages are those of the saved payment.
 */
public class AccountCreditor extends AccountImpl {

    private static final long serialVersionUID = 1L;

    private final String creditorName;
    private final String kid;
    private final String creditorMessage;
    private final String debtorMessage;

    public AccountCreditor(String id, String name, String creditorName, String kid, String creditorMessage,
            String debtorMessage) {
        setId(id);
        setName(name);
        setLocalizedAccountId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(id));
        this.creditorName = creditorName;
        this.kid = kid;
        this.creditorMessage = creditorMessage;
        this.debtorMessage = debtorMessage;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public String getKid() {
        return kid;
    }

    public String getCreditorMessage() {
        return creditorMessage;
    }

    public String getDebtorMessage() {
        return debtorMessage;
    }
}
