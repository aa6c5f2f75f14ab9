package dk.daldelia.android.login.login.model;

import java.io.Serializable;

/**
 * The terms text of an agreement offered at sign-up.
 */
public class Terms implements Serializable {

    private static final long serialVersionUID = 1L;

    private String terms;

    public String getTerms() {
        return terms;
    }
}
