/*
 * Request body for cancelling a PSD2 login, carrying only the nullable ssn.
 */
package dk.daldelia.android.payment.psd2.model

data class Psd2CancelAuthenticationRequest (
    val ssn: String?,
)
