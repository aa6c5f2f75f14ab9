package dk.daldelia.android.wallet.addtowallet

import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.WalletEnrollable

import kotlin.jvm.JvmStatic

/**
 * Static helper methods for Add to Wallet screen.
 */
object AddToWalletUtils {

    @JvmStatic
    fun isWalletNotEmpty(walletEnrollables: List<WalletEnrollable>?) : Boolean {
        return walletEnrollables != null && walletEnrollables.isNotEmpty()
    }

    @JvmStatic
    fun isWalletEnrollableForGooglePay(walletEnrollable: WalletEnrollable?) : Boolean {
        // Exact, case-sensitive match on the provider string; a null enrollable gives false.
        return walletEnrollable?.walletProvider == "GOOGLEPAY"
    }

    // Check if virtual card walletId contains current deviceId/walletId to
    // establish if Add Card button for GooglePay should be hidden or not
    @JvmStatic
    fun isCardAlreadyEnrolledForGooglePay(virtualCard: Card,
                                          googlePayActiveWalletId: String?,
                                          googlePayStableHardwareId: String?
    ) : Boolean {

        if (virtualCard.walletId != null) {
            // Substring match: either id appearing anywhere inside the card's walletId counts, and
            // a null id is never matched.
            if ((googlePayActiveWalletId != null && virtualCard.walletId?.contains(googlePayActiveWalletId) == true)
                || (googlePayStableHardwareId != null && virtualCard.walletId?.contains(googlePayStableHardwareId) == true)) {
                // A wallet id match alone is not enough; the card name must also be exactly
                // "Google Pay".
                if ("Google Pay" == virtualCard.cardName) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun cardHasNoVirtualCards(virtualCards: List<Card>?) : Boolean {
        // Null and empty lists are treated alike.
        return virtualCards == null || virtualCards.isEmpty()
    }
}

// The same checks in the receiver form the Add to Wallet screen calls them in.
fun List<WalletEnrollable>?.isWalletNotEmpty() = AddToWalletUtils.isWalletNotEmpty(this)

fun WalletEnrollable?.isWalletEnrollableForGooglePay() = AddToWalletUtils.isWalletEnrollableForGooglePay(this)

fun List<Card?>?.cardHasNoVirtualCards() = AddToWalletUtils.cardHasNoVirtualCards(this?.filterNotNull())

fun Card?.isCardAlreadyEnrolledForGooglePay(googlePayActiveWalletId: String?, googlePayStableHardwareId: String?) =
    this != null && AddToWalletUtils.isCardAlreadyEnrolledForGooglePay(this, googlePayActiveWalletId, googlePayStableHardwareId)
