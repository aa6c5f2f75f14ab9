/*
 * Handles Danish account ids as a four-digit reg number plus an account number, taking either the
 * dotted API form or an undotted string whose first four characters are the reg number. Each
 * public method that parses first checks which form it has through
 * AccountIdFormatterHelper.isOriginApiFormat. Display output pads the account number to ten
 * digits, while API output strips its leading zeros.
 */
package dk.daldelia.android.configuration;

import android.text.TextUtils;
import android.util.Log;

public class DanishAccountIdFormatter implements AccountIdFormatter  {
    private static final String ZERO = "0";
    private static final String EMPTY_STRING = "";
    private static final int LENGTH = 14;
    private static final int MINIMUM_ACCOUNT_NO_LENGTH = 1;
    private static final int REG_NO_LENGTH = 4;

    /**
     * Joins reg and account number with a space, e.g. "1234.567" shows as "1234 0000000567".
     */
    @Override
    public String formatAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            Log.w(DanishAccountIdFormatter.class.getName(), "accountId is null in FormatAccount.", new Throwable("Invalid State"));
            return EMPTY_STRING;
        }
        return getRegNumber(accountId) + " " + getAccountNumber(accountId);
    }

    @Override
    public String getAccountNumber(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return "";
        }
        String accountNo;
        if (AccountIdFormatterHelper.isOriginApiFormat(accountId, this)) {
            accountNo = accountId.substring(accountId.indexOf('.') + 1);
        } else {
            accountNo = accountId.length() > getRegNoLength() ? accountId.substring(getRegNoLength()) : EMPTY_STRING;
        }
        // Left-pads to ten digits; longer account numbers are kept whole.
        return accountNo.length() >= 10 ? accountNo : "0000000000".substring(accountNo.length()) + accountNo;
    }

    @Override
    public String getRegNumber(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return "";
        }

        String regNo;
        if (AccountIdFormatterHelper.isOriginApiFormat(accountId, this)) {
            regNo = accountId.substring(0, accountId.indexOf('.'));
        } else {
            // An undotted id of four characters or fewer is treated as all reg number.
            regNo = accountId.length() > getRegNoLength() ? accountId.substring(0, getRegNoLength()) : accountId;
        }
        // Pads to four digits, e.g. "12.5" gives "0012"; a longer reg number is kept as given.
        return regNo.length() >= 4 ? regNo : "0000".substring(regNo.length()) + regNo;
    }

    /**
     * In dotted form the reg number is kept as given, so "12.00345" gives "12.345". Undotted input
     * needs at least five characters, e.g. "12340000567" gives "1234.567".
     */
    @Override
    public String formatAccountIdForApi(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return "";
        }
        if (AccountIdFormatterHelper.isOriginApiFormat(accountId, this)) {
            int dotPosition = accountId.indexOf('.');
            String regNo = accountId.substring(0, dotPosition);
            String accountNo = accountId.substring(dotPosition + 1);
            String trimmedAccountNo = removeZeros(accountNo);
            return regNo + "." + trimmedAccountNo;
        }
        if (accountId.length() < getRegNoLength() + getMinimumAccountNoLength()) {
            return "";
        }
        String regNo = accountId.substring(0, getRegNoLength());
        String accountNo = ".";
        accountNo += removeZeros(accountId.substring(getRegNoLength()));
        return regNo + accountNo;
    }

    /**
     * Adds at most one leading zero, so "12" becomes "012".
     */
    private String refillRegNo(String regNo) {
        if (regNo.length() < getRegNoLength()) {
            regNo = ZERO + regNo;
        }
        return regNo;
    }

    /**
     * getRegNumber is empty only for null or empty input. Otherwise the id is valid unless
     * everything after its first four characters is zeros: "12340000" is invalid, while "12" or
     * "1234" is valid.
     */
    @Override
    public boolean isValid(String accountId) {
        if (getRegNumber(accountId).equalsIgnoreCase("")) {
            return false;
        }
        return (accountId == null || accountId.length() < getRegNoLength()
                || !(accountId.substring(getRegNoLength()).matches("[0]+")));
    }

    private String removeZeros(String accountNo) {
        // Removes every leading zero; an all-zero number becomes "".
        return accountNo.replaceAll("^0*", "");
    }

    @Override
    public int getLength() {
        return LENGTH;
    }

    @Override
    public int getMinimumAccountNoLength() {
        return MINIMUM_ACCOUNT_NO_LENGTH;
    }

    @Override
    public int getRegNoLength() {
        return REG_NO_LENGTH;
    }
}
