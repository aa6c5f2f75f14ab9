/*
 * Returns the flag drawable resource for a country's ISO code, covering five codes.
 */
package dk.daldelia.android.investment.helper;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CountryCode;

public class CountryHelper {

    public static int getCountryFlag(CountryCode countryCode) {
        // A null ISO code throws NullPointerException in the string switch.
        switch (countryCode.getIsoCountryCode()) {
            case "DK":
                return R.drawable.dk;
            case "SE":
                return R.drawable.se;
            case "DE":
                return R.drawable.flag_germany;
            case "NO":
                return R.drawable.no;
            case "FI":
                return R.drawable.fi;
        }

        // No resource has id 0, so callers must treat 0 as "no flag".
        return 0;
    }
}
