package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * How often a regular transfer is paid: an id such as MONTHLY or MONTHLY_ULTIMO and its text.
 */
public class Frequency implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
