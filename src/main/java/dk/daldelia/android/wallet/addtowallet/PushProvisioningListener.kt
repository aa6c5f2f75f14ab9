package dk.daldelia.android.wallet.addtowallet

/**
 * Starts adding the card of an item to the Google Pay wallet.
 */
interface PushProvisioningListener {
    fun startPushProvisioning(walletItem: AddToWalletItem)
}
