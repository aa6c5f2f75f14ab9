/*
 * Holds the name of the bank that owns a registration number; the field stays null until set.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The bank that owns a registration number.
 */
public class BankInfo implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
