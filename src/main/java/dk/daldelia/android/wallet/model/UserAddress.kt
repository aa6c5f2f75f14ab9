/*
 * Carries a named postal address and phone number as a mutable REST model whose fields may each be
 * absent.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class UserAddress(
        var name: String? = null,
        var address1: String? = null,
        var address2: String? = null,
        var locality: String? = null,
        var administrativeArea: String? = null,
        var postalCode: String? = null,
        var countryCode: String? = null,
        var phoneNumber: String? = null) : RestApiModel
