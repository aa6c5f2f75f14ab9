/*
 * Request body naming, by nullable paymentId, the payment to approve or cancel.
 */
package dk.daldelia.android.payment.psd2.model

data class Psd2PaymentRequest (
    var paymentId: String?,
)
