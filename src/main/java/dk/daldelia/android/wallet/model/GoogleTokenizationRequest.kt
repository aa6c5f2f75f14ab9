/*
 * Carries card, wallet, token element, device and location identifiers for a tokenization request;
 * any may be null.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class GoogleTokenizationRequest(
    var cardId: String?,
    var walletId: String?,
    var tokenElementId: String?,
    var mobileIPAddress: String?,
    var mobileLocation: String?,
    var clientWalletAccountId: String?,
    var clientDeviceId: String?
) : RestApiModel
