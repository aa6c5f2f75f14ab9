/*
 * Detailed view of one future payment, adding a label and a list of label-value pairs for display.
 * Two subclasses narrow the creditor resource to an account or a payment card.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.model.LabelValuePair;

import java.util.List;

/**
 * Details for a single {@link FuturePayment}.
 *
 * @see dk.daldelia.android.accounttransaction.model.FuturePaymentDetailsAccount
 * @see dk.daldelia.android.accounttransaction.model.FuturePaymentDetailsPaymentCard
 */
public class FuturePaymentDetails extends FuturePayment<PaymentResource> {

    private static final long serialVersionUID = 1L;

    private String label;
    private List<LabelValuePair> labelValuePair;

    public List<LabelValuePair> getLabelValuePair() {
        return labelValuePair;
    }

    public void setLabelValuePair(List<LabelValuePair> labelValuePair) {
        this.labelValuePair = labelValuePair;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
