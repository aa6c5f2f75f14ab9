package dk.daldelia.android.login.login.model;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * One agreement the logged-in user may work in, as the logon calls return it. Two instances are
 * equal when their entity keys hold the same key.
 */
public class UserAndAgreement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stands for "no agreement" while nobody is logged in; every field is null.
     */
    public static final UserAndAgreement NULL_AGREEMENT = new UserAndAgreement();

    private AgreementEntityKey entityKey;
    private String userName;
    private String firstName;
    private DateTime lastLogon;
    private String primaryLabel;
    private String secondaryLabel;

    public AgreementEntityKey getEntityKey() {
        return entityKey;
    }

    /**
     * The customer's full name.
     */
    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * The previous logon, or null on the first one.
     */
    public DateTime getLastLogon() {
        return lastLogon;
    }

    /**
     * First line of the agreement in the agreement list.
     */
    public String getPrimaryLabel() {
        return primaryLabel;
    }

    /**
     * Second line of the agreement in the agreement list.
     */
    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserAndAgreement)) {
            return false;
        }
        String key = entityKey == null ? null : entityKey.getKey();
        AgreementEntityKey otherEntityKey = ((UserAndAgreement) o).entityKey;
        String otherKey = otherEntityKey == null ? null : otherEntityKey.getKey();
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return entityKey == null || entityKey.getKey() == null ? 0 : entityKey.getKey().hashCode();
    }
}
