package dk.daldelia.android.currency;

import dk.daldelia.android.currency.model.Currency;

import java.util.Comparator;

/**
 * Comparator used for comparing two currencies by their localized currency name
 */
public class CurrencyComparator implements Comparator<Currency>  {

    final String lang;

    public CurrencyComparator(String lang) {
        this.lang = lang;
    }

    @Override
    public int compare(Currency a, Currency b) {

        String currencyA = a.getLocalizedCurrencyName() != null ? a.getLocalizedCurrencyName() : "";
        String currencyB = b.getLocalizedCurrencyName() != null ? b.getLocalizedCurrencyName() : "";

        // Null names count as empty and sort first. compareTo orders by UTF-16 code units,
        // case-sensitive, with no locale rules.
        return currencyA.compareTo(currencyB);
    }
}
