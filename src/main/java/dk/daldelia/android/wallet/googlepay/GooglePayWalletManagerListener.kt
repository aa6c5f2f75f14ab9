package dk.daldelia.android.wallet.googlepay

/**
 * What GooglePayWalletManager reports about the Google Pay wallet of the device.
 */
interface GooglePayWalletManagerListener {
    /** The wallet's data (its tokens) changed. */
    fun onWalletDataChanged()

    /** The device has an active wallet; both ids are also kept in the preferences. */
    fun onActiveWallet(walletId: String?, stableHardwareId: String?)

    fun onNoActiveWallet()

    /** The state of a token (TapAndPay.TOKEN_STATE_*, 99 when it could not be read). */
    fun onTokenStatus(tokenReferenceId: String?, tokenStatus: Int, isDefaultCardInWallet: Boolean)

    fun onGoogleApiClientConnectionFailure()

    /** The Tap and Pay API is not available to the app. */
    fun onApiUnavailable()

    fun onWalletError()
}
