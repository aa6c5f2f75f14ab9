package dk.daldelia.android.wallet.model;

import dk.daldelia.android.wallet.R;

/**
 * The type of a card; it decides the card's image, the logo of its virtual cards and the colour
 * of their header.
 */
public enum CardType {
    TOKENIZED_CARD(R.drawable.blockcard_unknown, R.drawable.wallet_logo_googlepay, R.color.wallet_card_tokenized),
    VISA_ELECTRON(R.drawable.blockcard_visa, R.drawable.wallet_logo_visa, R.color.wallet_card_visa),
    DANKORT(R.drawable.blockcard_dankort, R.drawable.wallet_logo_dankort, R.color.wallet_card_dankort),
    VISA_DANKORT(R.drawable.blockcard_visa_dankort, R.drawable.wallet_logo_visa, R.color.wallet_card_dankort),
    VISA_DEBET_NO(R.drawable.blockcard_visa, R.drawable.wallet_logo_visa, R.color.wallet_card_visa),
    VISACLASSIC(R.drawable.blockcard_visa, R.drawable.wallet_logo_visa, R.color.wallet_card_visa),
    VISA_ELECTRON_NO(R.drawable.blockcard_visa, R.drawable.wallet_logo_visa, R.color.wallet_card_visa),
    DEBETCARD(R.drawable.blockcard_mastercard, R.drawable.wallet_logo_mastercard, R.color.wallet_card_mastercard),
    MASTERCARD(R.drawable.blockcard_mastercard, R.drawable.wallet_logo_mastercard, R.color.wallet_card_mastercard);

    private final int cardResId;
    private final int virtualCardResId;
    private final int colorId;

    CardType(int cardResId, int virtualCardResId, int colorId) {
        this.cardResId = cardResId;
        this.virtualCardResId = virtualCardResId;
        this.colorId = colorId;
    }

    /**
     * @return the drawable of the card itself
     */
    public int getCardResId() {
        return cardResId;
    }

    /**
     * @return the logo drawable shown for the card's virtual cards
     */
    public int getVirtualCardResId() {
        return virtualCardResId;
    }

    /**
     * @return the colour resource of the virtual card header
     */
    public int getColorId() {
        return colorId;
    }
}
