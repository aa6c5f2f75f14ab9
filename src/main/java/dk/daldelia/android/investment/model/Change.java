package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The change of a value since the previous close.
 */
public class Change implements RestApiModel {

    private Factor factor;

    public Factor getFactor() {
        return factor;
    }
}
