/*
 * Picks a drawable resource id for a card icon. It checks the specific co-branded VISA pairs
 * first, then the primary brand alone, then the card type's own resource, and finally falls back
 * to the unknown-card icon.
 */
package dk.daldelia.android.wallet.util;

import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.CardBrand;
import dk.daldelia.android.wallet.model.CardType;

public class CardIconMapper {

    public static int getCardIconResId(CardType cardType, CardBrand cardBrand, CardBrand coCardBrand) {
        int cardResId = R.drawable.blockcard_unknown;

        if (cardBrand != null) {
            // The co-brand is consulted only when a primary brand exists. For example, VISA with
            // DANKORT yields the visa_dankort icon, while VISA with any other co-brand falls
            // through to the switch and gets the plain visa icon.
            if (coCardBrand != null) {
                if (cardBrand.equals(CardBrand.VISA) && coCardBrand.equals(CardBrand.DANKORT)) {
                    return R.drawable.blockcard_visa_dankort;
                } else if (cardBrand.equals(CardBrand.VISA) && coCardBrand.equals(CardBrand.BANK_AXEPT)) {
                    return R.drawable.blockcard_visa_bankaxept;
                }
            }

            switch (cardBrand) {
                case DANKORT: {
                    return R.drawable.blockcard_dankort;
                }
                case MAESTRO: {
                    return R.drawable.blockcard_offline_maestro;
                }
                case MASTER_CARD: {
                    return R.drawable.blockcard_mastercard;
                }
                case VISA: {
                    if (CardType.VISA_ELECTRON.equals(cardType)) {
                        return R.drawable.blockcard_visa;
                    } else {
                        return R.drawable.blockcard_visa;
                    }
                }

            }

        }

        // This is reached when the brand is null or is not one of the four switch cases. The type
        // then supplies its own icon, and when the type is also null the unknown icon is returned.
        if (cardType != null) {
            cardResId = cardType.getCardResId();
        }

        return cardResId;
    }

}
