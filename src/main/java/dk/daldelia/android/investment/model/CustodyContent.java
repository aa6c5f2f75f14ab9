package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * One custody's figures and its holdings grouped by security type.
 */
public class CustodyContent implements RestApiModel {

    private CustodyDetailsModel depositDetails;
    private CustodyContentGroup[] depositContentGroups;

    public CustodyDetailsModel getDepositDetails() {
        return depositDetails;
    }

    public CustodyContentGroup[] getDepositContentGroups() {
        return depositContentGroups;
    }
}
