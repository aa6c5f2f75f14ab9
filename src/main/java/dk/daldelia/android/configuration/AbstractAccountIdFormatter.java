/*
 * Splits an account id into a fixed-length reg number and an account number, either at the first
 * dot or after the first getRegNoLength() characters, and builds display and API strings from the
 * two parts. Subclasses supply the lengths, the display delimiter and getAccountNumber.
 * getRegNumber feeds getAccountNumberPart, and the other methods build on both.
 */
package dk.daldelia.android.configuration;

import android.util.Log;

public abstract class AbstractAccountIdFormatter implements AccountIdFormatter {
    /**
     * Falls back to the raw id whenever no reg number can be taken, so short or malformed ids are
     * shown as typed.
     */
    @Override
    public String formatAccount(String accountId) {
        if (accountId == null) {
            Log.w(AbstractAccountIdFormatter.class.getName(), "accountId is null in FormatAccount.", new Throwable("Invalid State"));
            return "";
        }
        String regNumber = getRegNumber(accountId);
        if (regNumber == null || regNumber.trim().length() == 0) {
            return accountId;
        }
        return regNumber + getDelimiter() + getAccountNumber(accountId);
    }

    @Override
    public String getRegNumber(String accountId) {
        if (accountId == null) {
            return "";
        }
        // This runs before the dot test, so a dotted id no longer than the reg length yields "",
        // e.g. "1.23" with length 4.
        if (accountId.length() <= getRegNoLength()) {
            return "";
        }
        if (accountId.contains(".")) {
            String regNo = accountId.substring(0, accountId.indexOf("."));
            if (regNo.length() > getRegNoLength()) {
                return "";
            }
            // Left-pads from a four-zero string; with length 4, "12.345" gives "0012".
            return "0000".substring(0, getRegNoLength() - regNo.length()) + regNo;
        } else {
            return accountId.substring(0, getRegNoLength());
        }
    }

    String getAccountNumberPart(String accountId) {
        String regNumber = getRegNumber(accountId);
        // Only an empty reg number fails here, since getRegNumber otherwise returns exactly the
        // reg length.
        if (regNumber == null || regNumber.length() != getRegNoLength()) {
            return "";
        }
        return accountId.contains(".") ? accountId.substring(accountId.indexOf(".") + 1) : accountId.substring(getRegNoLength());
    }

    abstract String getDelimiter();

    @Override
    public boolean isValid(String accountId) {
        // getRegNumber gives "" for null ids, ids no longer than the reg length and dotted ids
        // whose reg part is too long, so these are invalid before the zero check.
        if (getRegNumber(accountId).equalsIgnoreCase("")) {
            return false;
        }
        // Rejects ids whose account number part is all zeros.
        return (accountId == null || !(getAccountNumberPart(accountId).matches("[0]+")));
    }

    @Override
    public String formatAccountIdForApi(String accountId) {
        String regNo = getRegNumber(accountId);
        if (regNo == null || regNo.trim().length() == 0) {
            return accountId;
        }
        return regNo + "." + getAccountNumberForApi(accountId);
    }

    private String getAccountNumberForApi(String accountId) {
        String accountNumber = getAccountNumberPart(accountId);
        if (accountNumber == null || accountNumber.trim().length() == 0) {
            return "";
        }
        // Skips leading zeros; an all-zero part leaves i at its length, so "" is returned.
        int i;
        for (i = 0; i < accountNumber.length(); i++) {
            if (accountNumber.charAt(i) != '0') {
                break;
            }
        }
        return accountNumber.substring(i);
    }
}
