package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A custody with its holdings grouped by security type, as listed for selling.
 */
public class CustodyAssetGroup implements RestApiModel {

    private CustodyDetailsModel deposit;
    private CustodyContentGroup[] depositContentGroups;

    public CustodyDetailsModel getDeposit() {
        return deposit;
    }

    public CustodyContentGroup[] getDepositContentGroups() {
        return depositContentGroups;
    }
}
