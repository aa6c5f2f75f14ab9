/*
 * Lists the steps of a transfer form, each tied to the string resource used as its title, with
 * declaration order fixing each ordinal.
 */
package dk.daldelia.android.transfer;

public enum Page {
    SENDER_ACCOUNT(R.string.transfer_debitAccount_title),
    AMOUNT(R.string.transfer_amount_label),
    TRANSFER_DATE(R.string.transfer_date_label),
    SENDER_MESSAGE(R.string.transfer_senderMessage_placeholder),
    RECEIVER_ACCOUNT(R.string.transfer_receiver_title),
    RECEIVER_MESSAGE(R.string.transfer_receiverMessage_placeholder),
    CREDITOR_REFERENCE(R.string.transfer_creditorReference_title),
    END_TO_END(R.string.transfer_endToEndReference_title),
    CURRENCY(R.string.transfer_currency_label),
    CLEARING(R.string.transfer_dayclearing_title);
    /**
     * A string resource id, returned as is by the package-private getTitleId.
     */
    private final int titleId;

    Page(int titleId) {
        this.titleId = titleId;
    }

    int getTitleId() {
        return titleId;
    }
}
