/*
 * Holds wallet, token and card identifiers plus the provider as nullable strings in a mutable REST
 * model.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Unknown JSON properties are ignored when deserializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class WalletEnrollable(
        var walletId: String? = null,
        var tokenElementId: String? = null,
        var tokenBrand: String? = null,
        var cardReferenceId: String? = null,
        var walletProvider: String? = null) : RestApiModel
