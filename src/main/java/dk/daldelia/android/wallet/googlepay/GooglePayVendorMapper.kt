/*
 * Converts string identifiers for token providers and card networks into the TapAndPay integer
 * constants used when building a push tokenize request.
 */
package dk.daldelia.android.wallet.googlepay

import com.google.android.gms.tapandpay.TapAndPay

class GooglePayVendorMapper {

    /**
     * Matching is exact and case-sensitive, and null or any other string yields 0.
     */
    fun mapToTokenServiceProvider(tokenProvider: String?) =
        when (tokenProvider) {
            "TOKEN_PROVIDER_VISA" -> TapAndPay.TOKEN_PROVIDER_VISA
            "TOKEN_PROVIDER_MASTERCARD" -> TapAndPay.TOKEN_PROVIDER_MASTERCARD
            else -> 0
        }

    fun mapToCardNetwork(cardNetwork: String?) =
        when (cardNetwork) {
            "CARD_NETWORK_VISA" -> TapAndPay.CARD_NETWORK_VISA
            "CARD_NETWORK_MASTERCARD" -> TapAndPay.CARD_NETWORK_MASTERCARD
            else -> 0
        }
}
