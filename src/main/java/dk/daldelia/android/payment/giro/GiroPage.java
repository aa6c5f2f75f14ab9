package dk.daldelia.android.payment.giro;

import dk.daldelia.android.payment.R;

/**
 * The fields of a giro payment. Each is one page of the giro editor and the tag of its field on
 * the giro form, so validation errors and taps find the field through it.
 */
public enum GiroPage {
    SENDER_ACCOUNT(R.string.payment_senderAccount_title),
    GIRO_TYPE(R.string.giro_type_title),
    GIRO_REFERANCE_NO(R.string.giro_referenceNo_title),
    GIRO_RECEIVER_ACCOUNT(R.string.giro_creditorNo_title),
    AMOUNT(R.string.payment_amount_label),
    DATE(R.string.payment_date_label),
    SENDER_MESSAGE(R.string.giro_senderMessage_placeholder),
    RECEIVER_MESSAGE(R.string.giro_receiverMessage_placeholder),
    RECEIVER_ACCOUNT(R.string.payment_receiver_title),
    RECEIVER_OCR(R.string.giro_ocr_title);

    private final int titleId;

    GiroPage(int titleId) {
        this.titleId = titleId;
    }

    /**
     * The page title shown as the editor's subtitle.
     */
    int getTitleId() {
        return titleId;
    }
}
