package dk.daldelia.android.account.model;

import dk.daldelia.android.account.R;

/**
 * Option for receipts to be sent out with payment card payment
 */
public enum  Receipt {
    WITH_OBLAT(R.string.payment_receipt_withSticker_label),
    WITHOUT_OBLAT(R.string.payment_receipt_withoutSticker_label),
    /**
     * Also what getReceiptChoice reports when no choice is set.
     */
    NONE(R.string.payment_receipt_none_label);

    /**
     * Android string resource id for the option's label.
     */
    private int textId;
    Receipt(int textId) {
        this.textId = textId;
    }

    public int getTextId() {
        return textId;
    }

}
