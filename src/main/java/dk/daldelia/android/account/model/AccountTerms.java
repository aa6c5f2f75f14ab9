/*
 * Holds an account's list of terms presentation models as a REST model. The list is null until it
 * is set, and the getter returns the stored list itself, so a caller that changes it changes this
 * object.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class AccountTerms implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private ArrayList<TermsPresentationModel>accountTermsPresentationModels;

    public ArrayList<TermsPresentationModel> getAccountTermsPresentationModels() {
        return accountTermsPresentationModels;
    }

    public void setAccountTermsPresentationModels(ArrayList<TermsPresentationModel> accountTermsPresentationModels) {
        this.accountTermsPresentationModels = accountTermsPresentationModels;
    }
}
