package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * The host activity of the e-payment detail pages: it keeps the loaded e-payments and is told
 * when one is loaded, payable, being updated, updated or failed to update.
 */
public interface EPaymentCallback {

    void epaymentLoaded(EPaymentViewModel epayment);

    void epaymentPayable(EPaymentViewModel epayment);

    void epaymentUpdating(EPaymentViewModel epayment);

    void epaymentUpdated(EPaymentViewModel epayment);

    void epaymentUpdatingFailed(EPaymentViewModel epayment);

    /**
     * @return the e-payment with the e-card number as last loaded or edited, or null
     */
    EPaymentViewModel getEPaymentDetails(String eCardNumber);

    /**
     * Opens the editor of the e-payment at the given page.
     */
    void onEditClick(Enum<?> page, EPaymentViewModel epayment);

    /**
     * Asks the user to confirm the deletion.
     */
    void confirmDeletionDialog(int titleId, int messageId);
}
