package dk.daldelia.android.currency;

import dk.daldelia.android.currency.model.Currency;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator used for comparing two currencies by their localized currency name
 */
public class CurrencyComparator implements Comparator<Currency>  {

    final String lang;
    private final Collator collator;

    public CurrencyComparator(String lang) {
        this.lang = lang;
        this.collator = Collator.getInstance(lang != null ? new Locale(lang) : Locale.getDefault());
    }

    @Override
    public int compare(Currency a, Currency b) {

        String currencyA = a.getLocalizedCurrencyName() != null ? a.getLocalizedCurrencyName() : "";
        String currencyB = b.getLocalizedCurrencyName() != null ? b.getLocalizedCurrencyName() : "";

        // Null names count as empty and sort first. Names are ordered by the collation
        // rules of the given language.
        return collator.compare(currencyA, currencyB);
    }
}
