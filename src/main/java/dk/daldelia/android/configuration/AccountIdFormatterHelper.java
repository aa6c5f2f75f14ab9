/*
 * Static helpers for account id strings: one strips an id to its digits with a first section of at
 * least four digits, the other tests for a layout of exactly two dot-separated pieces.
 */
package dk.daldelia.android.configuration;

import android.text.TextUtils;

public class AccountIdFormatterHelper {
    public static String removeNoneDigits(String accountId) {
        if (accountId == null) {
            return null;
        }

        // The -1 limit keeps empty trailing sections; e.g. "12.34-56" becomes "0012" + "3456" =
        // "00123456".
        String[] split = accountId.split("\\.", -1);
        removeNoneDigits(split);
        // Only the first section is padded, so an undotted "12" gives "0012" while longer sections
        // stay as they are.
        while (split[0].length() < 4) {
            split[0] = "0" + split[0];
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String section : split) {
            stringBuilder.append(section);
        }
        return stringBuilder.toString();
    }

    private static void removeNoneDigits(String[] split) {
        for (int x = 0; x < split.length; x++) {
            StringBuilder builder = new StringBuilder();
            for (char ch : split[x].toCharArray()) {
                if (Character.isDigit(ch)) {
                    builder.append(ch);
                }
            }
            split[x] = builder.toString();
        }
    }

    /**
     * Check if given string is formated in the api format, that is a reg number and an account number
     * separated by a single dot.
     */
    public static boolean isOriginApiFormat(String accountId, AccountIdFormatter accountIdFormatter) {
        if (TextUtils.isEmpty(accountId)) {
            return false;
        }


        // split drops trailing empty pieces, so "1234." counts as one piece and is rejected, while
        // ".123" counts as two.
        return (accountId.split("\\.").length == 2);
    }
}
