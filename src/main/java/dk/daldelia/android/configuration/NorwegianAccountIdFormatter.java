/*
 * Formats Norwegian account ids as a four-digit reg number and a seven-digit account number joined
 * by a dot, with a further dot after the account number's first two digits. For example,
 * "1234.5678" pads its account part to "0005678" and shows as "1234.00.05678".
 */
package dk.daldelia.android.configuration;

public class NorwegianAccountIdFormatter extends AbstractAccountIdFormatter {
    private static final String SEVEN_ZEROES = "0000000";
    private static final String DELIMITER = ".";

    @Override
    public String getAccountNumber(String accountId) {
        String accountNumber = getAccountNumberPart(accountId);
        if (accountNumber == null || accountNumber.trim().length() == 0) {
            return "";
        }

        if(accountId.contains(".")) { // dotted input - we need to pad accountNumber to get length of 7
            int charactersToPad = getLength() - getRegNoLength() - accountNumber.length();
            accountNumber = SEVEN_ZEROES.substring(0, charactersToPad)+accountNumber;
        }

        // Undotted "12345678901" gives the account part "5678901", shown as "56.78901".
        if (accountNumber.length() > 2) {
            accountNumber = accountNumber.substring(0, 2) + "." + accountNumber.substring(2);
        }
        return accountNumber;

    }

    @Override
    public int getRegNoLength() {
        return 4;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return 7;
    }

    @Override
    public int getLength() {
        return 11;
    }


    @Override
    String getDelimiter() {
        return DELIMITER;
    }
}
