package dk.daldelia.android.ui;

import android.text.InputFilter;
import android.text.Spanned;

import dk.daldelia.android.MobilebankApplication;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter to use in EdiTextView/editViewField to allow an unlimited number of chars (digits) before a comma separator
 * and maximum {@code maxDecimalDigits} after a comma separator (This filter does not remove digits). Grouping
 * separators are accepted among the digits before the comma separator. The comma separator is locale specific.
 *
 */
public class DecimalDigitsInputFilter implements InputFilter {

  private final char DECIMAL_SEPARATOR;
  private final char GROUPING_SEPARATOR;

  Pattern mPattern;

  /**
   * Creates a new {@link DecimalDigitsInputFilter} instance. Unlimited digits are allowed before comma, but only
   * maxDecimalDigits digits after comma. <br>
   * Comma separator char use locale specific decimalseparator.
   * 
   * @param maxDecimalDigits how many digits are allowed after comma separator.
   * @throws IllegalArgumentException if maxDecimalDigits < 0
   */
  public DecimalDigitsInputFilter(int maxDecimalDigits) {
    // Both separators are read once, from the application's language locale at construction, so a
    // later locale change does not affect an existing filter.
    DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getDecimalSeparator();
    GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale).getGroupingSeparator();
    // With ',' as decimal separator, '.' as grouping separator and maxDecimalDigits 2, "1.234,56"
    // matches and "1,234" does not. A negative maxDecimalDigits makes the pattern invalid, so
    // compile throws.
    mPattern = Pattern.compile("^[0-9|" + GROUPING_SEPARATOR + "]*" + Pattern.quote(String.valueOf(DECIMAL_SEPARATOR)) + "?[0-9]{0," + maxDecimalDigits + "}$");
  }

    /**
     * @inheritDoc
     */
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // The text as it would be after this edit is matched. Returning null keeps the input as typed,
    // and returning "" drops it.
    String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
    Matcher matcher = mPattern.matcher(result);
      // return source if input is valid
    return matcher.matches() ? null : "";

  }
}
