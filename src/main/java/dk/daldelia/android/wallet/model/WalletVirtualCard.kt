/*
 * Models a virtual card from the REST API, and unknown JSON properties are ignored on read.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

@JsonIgnoreProperties(ignoreUnknown = true)
data class WalletVirtualCard(
        var entityKey: Map<String, Any>? = null,
        var cardName: String? = null,
        var cardType: CardType? = null,
        var isBlocked: Boolean = false,
        var virtualCardNumber: String? = null,
        var portableDevice: String? = null) : RestApiModel
