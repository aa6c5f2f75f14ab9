/*
 * Wraps an array of SharedAgreementGroup as one REST model; the array reference is stored and
 * returned as given, and it is null until set.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

public class SharedAgreementGroups implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private SharedAgreementGroup[] sharedAgreementGroupList;

    public SharedAgreementGroup[] getSharedAgreementGroupList() {
        return sharedAgreementGroupList;
    }

    public void setSharedAgreementGroupList(SharedAgreementGroup[] sharedAgreementGroupList) {
        this.sharedAgreementGroupList = sharedAgreementGroupList;
    }
}
