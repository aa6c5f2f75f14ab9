package dk.daldelia.android.wallet.googlepay

/**
 * Told through GenericListener when a card has been pushed to the Google Pay wallet.
 */
interface GooglePayPushTokenizeListener {
    fun creditCardEnrolledToGooglePayWallet()
}
