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
        // Allows at most digitsAfterZero digits after the decimal separator; for example, 2
        // allows two.
        mPattern = Pattern.compile("^[0-9|"+ GROUPING_SEPARATOR+"]*"+Pattern.quote(String.valueOf(DECIMAL_SEPARATOR))+"?[0-9]{0," + digitsAfterZero + "}$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Tests the text the field would hold after this edit. Returning "" drops the inserted text;
        // null keeps it.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (!matcher.matches())
            return "";
        return null;
    }
}
