/*
 * Serializable row model for a payment agreements list, holding a view type, an agreement type
 * code, a display text and description, and optionally the agreement itself. The view type,
 * agreement type and agreement are fixed at construction, and only the text has a setter.
 */
package dk.daldelia.android.paymentagreement;

import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

import java.io.Serializable;

/**
 * Because it implements Serializable, every field, including the PaymentAgreement, must be
 * serializable for an instance to be written out.
 */
public class PaymentAgreementItemViewModel implements Serializable {

    private final int mViewType;
    private String mText;
    private final String mAgreementType;
    private String mDescription;
    private final PaymentAgreement mPaymentAgreement;


    /**
     * Rows built this way carry no agreement, so getPaymentAgreement returns null for them.
     */
    public PaymentAgreementItemViewModel(final int viewType, final String agreementType, final String text, final String description) {
        this(viewType, agreementType, text, description, null);
    }

    public PaymentAgreementItemViewModel(final int viewType, final String agreementType, final String text, final String description,
                                         final PaymentAgreement paymentAgreement) {
        this.mViewType = viewType;
        this.mAgreementType = agreementType;
        this.mText = text;
        this.mDescription = description;
        this.mPaymentAgreement = paymentAgreement;
    }

    public int getViewType() {
        return this.mViewType;
    }

    public String getText() {
        return this.mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getAgreementType() {
        return this.mAgreementType;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public PaymentAgreement getPaymentAgreement() {
        return this.mPaymentAgreement;
    }
}
