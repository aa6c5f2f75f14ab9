/*
 * Pairs a status value with an id, both nullable and null by default.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

@JsonIgnoreProperties(ignoreUnknown = true)
data class Data(
        var status: DataStatusType? = null,
        var id: String? = null
) : RestApiModel
