/*
 * Wraps one label/value pair as a single row of an account's terms, stored and returned unchanged.
 */
package dk.daldelia.android.account.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

/**
 * One row of an account's terms.
 */
public class TermsContextModel implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private LabelValuePair labelValuePair;

    public LabelValuePair getLabelValuePair() {
        return labelValuePair;
    }

    public void setLabelValuePair(LabelValuePair labelValuePair) {
        this.labelValuePair = labelValuePair;
    }
}
