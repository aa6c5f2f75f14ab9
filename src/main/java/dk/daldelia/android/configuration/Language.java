/*
 * Describes each supported app language: its locale, a normal and a gray flag drawable, a display
 * name and optional number-formatting overrides. Instances exist only as the public constants,
 * since every constructor is private. Each formatter getter builds a fresh locale formatter on
 * every call and passes it through modifyFormatter, which applies the overrides and blanks the
 * currency symbol, before the getter fixes the fraction digits.
 */
package dk.daldelia.android.configuration;

import dk.daldelia.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Language {
    /**
     * A zero char marks a separator that the locale decides on its own.
     */
    private static final char CHAR_DEFAULT = 0;

    /**
     * A group size not above this keeps the locale's own grouping.
     */
    private static final int GROUP_SIZE_DEFAULT = -1;

    public static final Language DA_DK = new Language(new Locale("da", "DK"), R.drawable.flag_denmark, R.drawable.flag_denmark_gray);
    public static final Language EN_GB = new Language(new Locale("en", "GB"), R.drawable.flag_united_kingdom, R.drawable.flag_united_kingdom_gray);
    public static final Language NB_NO = new Language(new Locale("nb", "NO"), R.drawable.flag_norway, R.drawable.flag_norway_gray, 3, ' ', ',', "Bokmål");
    public static final Language NN_NO = new Language(new Locale("nn", "NO"), R.drawable.flag_norway, R.drawable.flag_norway_gray, 3, ' ', ',', "Nynorsk");
    /**
     * Uses no overrides but passes its display name explicitly, as the Norwegian entries do,
     * instead of deriving it from the locale.
     */
    public static final Language XX_DK = new Language(new Locale("xx", "DK"), R.drawable.flag_denmark, R.drawable.flag_denmark_gray, -1, CHAR_DEFAULT, CHAR_DEFAULT, "Nøgler");
    public static final Language SV_SE = new Language(new Locale("sv", "SE"), R.drawable.flag_sweden, R.drawable.flag_sweden_gray);
    public static final Language FO_FO = new Language(new Locale("fo", "FO"), R.drawable.flag_faroe_islands, R.drawable.flag_faroe_islands_gray);

    public final Locale locale;
    public final int flagResource, flagResourceGray;
    private final int groupSize;
    private final char groupChar;
    private final char decimalSeperator;
    public final String displayName;


    private Language(Locale locale, int flagResource, int flagResourceGray, int groupSize, char groupChar, char decimalSeparator, String displayName) {
        this.locale = locale;
        this.flagResource = flagResource;
        this.flagResourceGray = flagResourceGray;
        this.groupSize = groupSize;
        this.groupChar = groupChar;
        this.decimalSeperator = decimalSeparator;
        this.displayName = displayName;
    }

    /**
     * Derives the display name as the language's name written in that same language, through
     * getDisplayLanguage(locale).
     */
    private Language(Locale locale, int flagResource, int flagResourceGray, int groupSize, char groupChar, char decimalSeparator) {
        this(locale, flagResource, flagResourceGray, groupSize, groupChar, decimalSeparator, locale.getDisplayLanguage(locale));
    }


    private Language(Locale locale, int flagResource, int flagResourceGray) {
        this(locale, flagResource, flagResourceGray, GROUP_SIZE_DEFAULT, CHAR_DEFAULT, CHAR_DEFAULT);
    }


    /**
     * Always exactly two decimals; with NB_NO, 1234.5 formats as "1 234,50".
     */
    public NumberFormat getCurrencyFormatter() {
        final DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(locale);
        modifyFormatter(formatter);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return formatter;
    }

    /**
     * Rounds to whole units, e.g. 1234.6 becomes "1 235" with NB_NO.
     */
    public NumberFormat getCurrencyWithoutDecimalsFormatter() {
        final DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(locale);
        modifyFormatter(formatter);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(0);
        return formatter;
    }

    /**
     * Uses a currency formatter whose symbol modifyFormatter blanks, so the locale's currency
     * layout is kept without the symbol; fraction digits stay at the currency default.
     */
    public DecimalFormat getBigDecimalFormatter() {
        final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        modifyFormatter(formatter);
        return formatter;
    }

    private void modifyFormatter(final DecimalFormat formatter) {
        if (groupSize > GROUP_SIZE_DEFAULT) {
            formatter.setGroupingSize(groupSize);
            formatter.setGroupingUsed(true);
        }

        final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        if (decimalSeperator != CHAR_DEFAULT) {
            symbols.setDecimalSeparator(decimalSeperator);
        }
        // Currency formatters read the monetary separator, so copying the plain one in makes
        // getBigDecimalFormatter honour an override too.
        symbols.setMonetaryDecimalSeparator(symbols.getDecimalSeparator());
        if (groupChar != CHAR_DEFAULT) {
            symbols.setGroupingSeparator(groupChar);
        }
        // getDecimalFormatSymbols returns a copy, so the edits take effect only once they are set
        // back.
        formatter.setDecimalFormatSymbols(symbols);
    }
}
