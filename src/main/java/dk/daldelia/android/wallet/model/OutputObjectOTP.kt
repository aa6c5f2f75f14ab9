package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * What a signed card action produced: one entry per card it touched. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OutputObjectOTP(
        var dataList: List<Data> = emptyList()
) : RestApiModel
