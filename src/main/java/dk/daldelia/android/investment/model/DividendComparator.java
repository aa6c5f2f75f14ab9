/*
 * Orders dividends newest first by comparing the date timestamps with the arguments swapped.
 */
package dk.daldelia.android.investment.model;

import java.util.Comparator;

public class DividendComparator implements Comparator<Dividend> {
    @Override
    public int compare(Dividend x, Dividend y) {
        // Reversed
        return y.getDate().getTimestamp().compareTo(x.getDate().getTimestamp());
    }
}
