/*
 * Groups one section of an account's terms as a header text and the rows beneath it. Both are
 * plain fields with no checks.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * One section of an account's terms: a header and its label/value rows.
 */
public class TermsPresentationModel implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String headerText;
    /**
     * The rows under the header, in list order. This is null until set, and the getter returns the
     * stored list itself rather than a copy.
     */
    private ArrayList<TermsContextModel> accountTermsContextModels;

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public ArrayList<TermsContextModel> getAccountTermsContextModels() {
        return accountTermsContextModels;
    }

    public void setAccountTermsContextModels(ArrayList<TermsContextModel> accountTermsContextModels) {
        this.accountTermsContextModels = accountTermsContextModels;
    }
}
