/*
 * Carries three card action flags, each false unless the JSON sets it.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Unknown JSON keys are skipped, and the aliases let keys block, unblock and delete fill these
 * properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CardActions(
        @JsonAlias("block")
        var isBlock: Boolean = false,

        @JsonAlias("unblock")
        var isUnblock: Boolean = false,

        @JsonAlias("delete")
        var isDelete: Boolean = false) : RestApiModel
