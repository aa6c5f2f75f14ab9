/*
 * Adapts a future payment to AccountTransaction so it can appear in a transaction list: the label
 * serves as text and the payment date as date. Fields with no counterpart return null. Type,
 * balance, clearing and entity key come from FuturePayment.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.PaymentResource;

import java.util.Date;

/**
 * A single future payment in a list of future payments, shown as an
 * {@link AccountTransaction}.
 */
public class FuturePaymentListItem extends FuturePayment<PaymentResource> implements AccountTransaction {

    private static final long serialVersionUID = 1L;

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getText() {
        return getLabel();
    }

    @Override
    public Date getDate() {
        // Requires a payment date to be set, since it is converted directly.
        return getPaymentDate().toDate();
    }

    @Override
    public String getOriginalText() {
        // Null here and in the methods below, as no original text, sign date or spending category
        // is kept for a future payment.
        return null;
    }

    @Override
    public Date getSignDate() {
        return null;
    }

    @Override
    public String getSpendingOverviewCategoryLabel() {
        return null;
    }

    @Override
    public Icon getSpendingOverviewIcon() {
        return null;
    }

    @Override
    public String getSpendingOverviewSubCategoryLabel() {
        return null;
    }
}
