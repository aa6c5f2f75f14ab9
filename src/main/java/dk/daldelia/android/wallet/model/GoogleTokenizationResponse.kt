/*
 * Holds a tokenized card's id, network, provider, display name, last digits and address; each may
 * be null.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class GoogleTokenizationResponse(
        var cardId: String?,
        var opc: String?,
        var cardNetwork: String?,
        var tokenServiceProvider: String?,
        var displayName: String?,
        var lastDigits: String?,
        var userAddress: UserAddress?
) : RestApiModel
