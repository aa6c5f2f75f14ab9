/*
 * Holds a payment card's type, status, number, holder, linked account and dates as nullable
 * fields, and maps the card type to a drawable for display. Every field starts null, so readers
 * must handle missing values. The getter of imageResource carries @JsonIgnore, so Jackson leaves
 * the image out of the JSON.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnore

import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.wallet.R

import org.joda.time.LocalDate

class CreditCard : RestApiModel {
    var entityKey: Map<String, Any>? = null
    /*
     * The creditcard type; decides the image shown for the card.
     */
    var creditcardType: CardType? = null
    /*
     * Friendly name linked to creditcardType.
     */
    var creditcardTypeName: String? = null

    /*
     * Simple status code; use creditcardStatusType for the detailed status.
     */
    var creditcardStatus: String? = null
    var statusEffectiveDate: LocalDate? = null
    var creditcardNumber: String? = null
    var cardHolderName: String? = null
    var attachedAccount: AccountImpl? = null
    var endDate: LocalDate? = null
    var creditcardStatusType: CardStatusType? = null

    /**
     * Both Dankort types give the dankort image, all four Visa types the visa image, and DEBETCARD
     * and MASTERCARD the mastercard image. A null or any other type falls back to the unknown
     * image.
     */
    val imageResource: Int
        @JsonIgnore get() {
            when (this.creditcardType) {
                CardType.DANKORT, CardType.VISA_DANKORT -> return R.drawable.blockcard_dankort
                CardType.VISA_DEBET_NO, CardType.VISACLASSIC -> return R.drawable.blockcard_visa
                CardType.VISA_ELECTRON, CardType.VISA_ELECTRON_NO -> return R.drawable.blockcard_visa
                CardType.DEBETCARD, CardType.MASTERCARD -> return R.drawable.blockcard_mastercard
                else -> return R.drawable.blockcard_unknown
            }
        }

    companion object {
        private val serialVersionUID = 1L
    }
}
