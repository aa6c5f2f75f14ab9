package dk.daldelia.android.investment.model;

/**
 * The kinds of securities the investment screens group by. The constant name is also the path
 * segment of the per-type search, e.g. "investment/market/search/SHARE".
 */
public enum SecurityType {
    SHARE,
    BOND,
    FUND
}
