/*
 * Picks a numeric SimpleDateFormat pattern by language code from a static table that is filled
 * once, when the class loads. The pattern can come from a given code or from the application's
 * current language locale. Codes missing from the table yield null, so callers need a fallback.
 */
package dk.daldelia.android.investment.helper;

import dk.daldelia.android.MobilebankApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DateFormatHelper {

    /**
     * Several codes share a pattern: da and fo, se and sv, and no, nb and nn.
     */
    private static Map<String, String> langToDatePattern = new HashMap<>();

    static {
        langToDatePattern.put("da", "dd-MM-yyyy");
        langToDatePattern.put("fo", "dd-MM-yyyy");
        langToDatePattern.put("en", "dd/MM/yyyy");
        langToDatePattern.put("se", "yyyy-MM-dd");
        langToDatePattern.put("sv", "yyyy-MM-dd");
        langToDatePattern.put("no", "dd.MM.yyyy");
        langToDatePattern.put("nb", "dd.MM.yyyy");
        langToDatePattern.put("nn", "dd.MM.yyyy");
    }


    public static DateFormat getDateFormat(String langCode) {
        String datePattern = langToDatePattern.get(langCode);
        if (datePattern != null) {
            // A new instance is made on each call, so callers never share one SimpleDateFormat,
            // which is not thread-safe.
            return new SimpleDateFormat(datePattern);
        }
        return null;
    }

    public static DateFormat getDateFormat() {
        // Returns null whenever the app language is not in the table.
        return getDateFormat(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
    }

}
