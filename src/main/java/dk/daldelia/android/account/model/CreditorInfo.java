/*
 * Holds the name of the creditor that owns a creditor number; the field stays null until set.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The creditor that owns a creditor number.
 */
public class CreditorInfo implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
