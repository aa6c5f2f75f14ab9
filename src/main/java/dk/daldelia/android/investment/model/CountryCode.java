package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The country of a market index, e.g. "DK".
 */
public class CountryCode implements RestApiModel {

    private String isoCountryCode;

    public String getIsoCountryCode() {
        return isoCountryCode;
    }
}
