package dk.daldelia.android.wallet.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.investment.model.Timestamp;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of the user's wallet as the server sends it: a physical card with its tokenized (virtual)
 * cards, or one of those virtual cards (card type {@link CardType#TOKENIZED_CARD}, pointing to its
 * physical card). Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Card implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String id;
    private String cardName;
    private String subtitle;
    private CardType cardType;
    private CardBrand primaryBrand;
    private CardBrand secondaryBrand;
    private boolean blocked;
    /** Only for a virtual card: the id of the physical card it was made from. */
    private String physicalCardId;
    private List<Card> virtualCards = new ArrayList<>();
    /** The wallets the card can be added to, null or empty when there are none. */
    private List<WalletEnrollable> walletEnrollable;
    private List<LabelValuePair> labelValuePairs = new ArrayList<>();
    /** What the user may do with the card in its present state. */
    private CardActions actions = new CardActions();
    private Timestamp expiresDate;
    private String cardStatusLocalized;
    private String phoneNumberDefault;
    /** Only for a virtual card: the token's reference and the wallet (and device) it lives in. */
    private String tokenReferenceId;
    private String walletId;

    public String getId() {
        return id;
    }

    public String getCardName() {
        return cardName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CardType getCardType() {
        return cardType;
    }

    public CardBrand getPrimaryBrand() {
        return primaryBrand;
    }

    public CardBrand getSecondaryBrand() {
        return secondaryBrand;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getPhysicalCardId() {
        return physicalCardId;
    }

    public List<Card> getVirtualCards() {
        return virtualCards;
    }

    public List<WalletEnrollable> getWalletEnrollable() {
        return walletEnrollable;
    }

    public List<LabelValuePair> getLabelValuePairs() {
        return labelValuePairs;
    }

    public CardActions getActions() {
        return actions;
    }

    public Timestamp getExpiresDate() {
        return expiresDate;
    }

    public String getCardStatusLocalized() {
        return cardStatusLocalized;
    }

    public String getPhoneNumberDefault() {
        return phoneNumberDefault;
    }

    public String getTokenReferenceId() {
        return tokenReferenceId;
    }

    public String getWalletId() {
        return walletId;
    }
}
