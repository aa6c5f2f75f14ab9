package dk.daldelia.android.payment.psd2

/**
 * Implemented by the PSD2 activities: closes the bank screens and hands over to the redirect app.
 */
interface AppCloseInterface {
    fun onAppClose()
}
