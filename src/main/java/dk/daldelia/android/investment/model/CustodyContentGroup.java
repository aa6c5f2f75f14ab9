package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The holdings of one security type, with the type's name in the user's language.
 */
public class CustodyContentGroup implements RestApiModel {

    private SecurityType securityType;
    private String securityTypeLocalized;
    private CustodyAsset[] depositAssets;

    public SecurityType getSecurityType() {
        return securityType;
    }

    public String getSecurityTypeLocalized() {
        return securityTypeLocalized;
    }

    public CustodyAsset[] getDepositAssets() {
        return depositAssets;
    }
}
