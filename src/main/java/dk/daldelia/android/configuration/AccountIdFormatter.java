package dk.daldelia.android.configuration;

/**
 * Formats, splits and validates the account ids of one country.
 */
public interface AccountIdFormatter {

    String formatAccount(String accountId);

    String getRegNumber(String accountId);

    String getAccountNumber(String accountId);

    String formatAccountIdForApi(String accountId);

    boolean isValid(String accountId);

    int getLength();

    int getMinimumAccountNoLength();

    int getRegNoLength();
}
