/*
 * An account reached through a shared agreement, with its own agreement id and no support for
 * future payments.
 */
package dk.daldelia.android.account.model;

public class SharedAgreementAccount extends AccountImpl {
    private static final long serialVersionUID = 1L;

    private String accountNumberQuery;
    private String agreementId;

    @Override
    public String getAccountNumberQuery() {
        // Answers with the inherited id rather than the accountNumberQuery field.
        return getId();
    }

    public void setAccountNumberQuery(String accountNumberQuery) {
        this.accountNumberQuery = accountNumberQuery;
    }

    @Override
    public String getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(String agreementId) {
        this.agreementId = agreementId;
    }


    @Override
    public boolean supportFuturePayments() {
        // Returns false for every shared-agreement account.
        return false;
    }
}
