/*
 * Formats Swedish account ids as a four-digit reg number, a space and an account number of up to
 * ten digits. The account number is split into dotted groups of three, with a dash before the last
 * digit. Parsing, validation and API output are inherited from AbstractAccountIdFormatter.
 */
package dk.daldelia.android.configuration;

public class SwedishAccountIdFormatter extends AbstractAccountIdFormatter {

    private static final String DELIMITER = " ";
    private static final String TAG = SwedishAccountIdFormatter.class.getSimpleName();

    @Override
    public String getAccountNumber(String accountId) {
        String accountNo = getAccountNumberPart(accountId);
        if (accountNo == null || accountNo.trim().length() == 0 || accountNo.trim().length() > 10) { // account number is at most 10 digits
            return "";
        }
        // Each insert counts from the end of the already longer string: "1234567890" becomes
        // "123456789-0", then "123456.789-0", then "123.456.789-0"; with reg "8105" the display is
        // "8105 123.456.789-0".
        accountNo = addBackWardPosition(accountNo, "-", 1);
        accountNo = addBackWardPosition(accountNo, ".", 5);
        accountNo = addBackWardPosition(accountNo, ".", 9);
        return accountNo;
    }

    /**
     * Leaves strings no longer than backwardsPos unchanged, so a short "12345" only reaches
     * "1.234-5".
     */
    private String addBackWardPosition(String accountNo, String seperator, int backwardsPos) {
        if (accountNo == null || accountNo.length() <= backwardsPos) {
            return accountNo;
        }
        StringBuilder stringBuilder = new StringBuilder(accountNo);
        return stringBuilder.insert(accountNo.length() - backwardsPos, seperator).toString();
    }

    @Override
    public int getRegNoLength() {
        return 4;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return 5;
    }

    @Override
    public int getLength() {
        return 14;
    }

    @Override
    String getDelimiter() {
        return DELIMITER;
    }
}
