package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A market index with the securities it is made of.
 */
public class MarketIndexContent implements RestApiModel {

    private MarketIndex index;
    private SecurityModel[] securities;

    public MarketIndex getIndex() {
        return index;
    }

    public SecurityModel[] getSecurities() {
        return securities;
    }
}
