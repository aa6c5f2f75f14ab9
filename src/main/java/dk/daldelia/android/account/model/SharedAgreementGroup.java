/*
 * Pairs a group label with the shared-agreement accounts listed under it. Both are plain fields
 * that are set and read as they are.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * One group of accounts shared from another agreement, shown under its label.
 */
public class SharedAgreementGroup implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String label;
    /**
     * Stays null until set. The getter hands out the stored array itself, so changes made through
     * it show up in this group.
     */
    private SharedAgreementAccount[] accountModelList;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public SharedAgreementAccount[] getAccountModelList() {
        return accountModelList;
    }

    public void setAccountModelList(SharedAgreementAccount[] accountModelList) {
        this.accountModelList = accountModelList;
    }
}
