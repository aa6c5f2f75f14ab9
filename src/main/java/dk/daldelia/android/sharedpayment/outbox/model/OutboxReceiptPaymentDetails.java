/*
 * Wraps the label/value rows of one receipt payment's details in a list; the getter returns the
 * stored list itself, which is null until setLabelValuePairs is called.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The details of one payment of a receipt (outbox/receipts/{id}/details), as label/value rows.
 */
public class OutboxReceiptPaymentDetails implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private List<LabelValuePair> labelValuePairs;

    public List<LabelValuePair> getLabelValuePairs() {
        return labelValuePairs;
    }

    public void setLabelValuePairs(List<LabelValuePair> labelValuePairs) {
        this.labelValuePairs = labelValuePairs;
    }
}
