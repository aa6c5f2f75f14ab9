package dk.daldelia.android.investment.ui;

import android.text.InputFilter;
import android.text.Spanned;

import dk.daldelia.android.MobilebankApplication;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    /**
     * Separators follow the app's language locale rather than the device default.
     */
    private final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getDecimalSeparator();
    private final char GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getGroupingSeparator();

    Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsAfterZero) {
        // Allows at most digitsAfterZero - 1 digits after the decimal separator; for example, 3
        // allows two.
        mPattern = Pattern.compile("^[0-9|"+ GROUPING_SEPARATOR+"]*"+DECIMAL_SEPARATOR+"?[0-9]{0," + (digitsAfterZero - 1) + "}$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Tests dest, the field's text before this edit. Returning "" drops the inserted text;
        // null keeps it.
        Matcher matcher = mPattern.matcher(dest);
        if (!matcher.matches())
            return "";
        return null;
    }
}
