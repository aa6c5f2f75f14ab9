/*
 * Lists a user's cards in a RecyclerView with two row kinds: tokenized cards get the virtual card
 * layout, every other type the physical card layout. Binding fills name, subtitle and icon and
 * dims blocked cards. A click on a physical row hands that card to the Callback; a click on a
 * virtual row searches the same array for the card whose id matches its physical card id and hands
 * that one over instead.
 */
package dk.daldelia.android.wallet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.wallet.model.Card;
import dk.daldelia.android.wallet.model.CardType;
import dk.daldelia.android.wallet.util.CardIconMapper;

import org.springframework.util.StringUtils;

public class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference as passed in; binding rewrites subtitles of virtual cards in it.
     */
    private Card[] mCardList;
    private Context mContext;
    private final Callback mCallback;

    public WalletAdapter(Card[] cardList, Context context, Callback callback) {
        this.mCardList = cardList;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    public int getItemCount() {
        return mCardList == null ? 0 : mCardList.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a tokenized card and 0 everything else; onCreateViewHolder and
        // onBindViewHolder switch on these same two values.
        return mCardList[position].getCardType() == CardType.TOKENIZED_CARD ? 1 : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.physical_card, parent, false);
                return new PhysicalCardViewHolder(view1);

            case 1:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.virtual_card_listitem, parent, false);
                return new VirtualCardViewHolder(view2);

            default:
                break;
        }

        // Reached only for a view type other than 0 or 1, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                onBindCreditCardViewHolder((PhysicalCardViewHolder) holder, position);
                break;

            case 1:
                onBindVirtualCardViewHolder((VirtualCardViewHolder) holder, position);
                break;

            default:
                break;
        }
    }

    protected void onBindCreditCardViewHolder(PhysicalCardViewHolder holder, int position) {
        Card card = mCardList[position];
        holder.cardName.setText(card.getCardName());
        holder.cardNumber.setText(card.getSubtitle());

        // The icon depends on the card type and both brands together.
        int cardIconRes = CardIconMapper.getCardIconResId(card.getCardType(), card.getPrimaryBrand(), card.getSecondaryBrand());

        Drawable icon = ContextCompat.getDrawable(holder.itemView.getContext(), cardIconRes);

        holder.cardImage.setImageDrawable(icon);

        if (card.isBlocked()) {
            holder.blocked.setVisibility(View.VISIBLE);
            // Blocked cards show the blocked marker and the card image at alpha 120 of 255, with a
            // content description so screen readers announce the blocked state.
            holder.cardImage.setImageAlpha(120);
            String contentDesc = mContext.getString(R.string.wallet_physicalcard_blocked_contentDescription);
            holder.cardImage.setContentDescription(contentDesc);
        } else {
            // Every field set in the blocked branch is reset here because holders are reused for
            // other cards; INVISIBLE keeps the marker's space in the layout.
            holder.blocked.setVisibility(View.INVISIBLE);
            holder.cardImage.setImageAlpha(255);
            holder.cardImage.setContentDescription(null);
        }
    }

    protected void onBindVirtualCardViewHolder(VirtualCardViewHolder holder, int position) {
        Card card = mCardList[position];
        holder.cardName.setText(card.getCardName());

        // A pipe-separated subtitle is reduced to its last two parts, the first capitalised: a|b|c
        // becomes B c. The result is stored back on the card, and since it has no pipe a later
        // rebind leaves it alone. A subtitle like a| splits to one part, because split drops
        // trailing empty strings, and stays as it is.
        if (card.getSubtitle().contains("|")) {
            String[] arr = card.getSubtitle().split("\\|");
            if (arr != null && arr.length >= 2) {
                card.setSubtitle(StringUtils.capitalize(arr[arr.length - 2]) + " " + arr[arr.length - 1]);
            } else {
                card.setSubtitle(card.getSubtitle());
            }
        } else {
            card.setSubtitle(card.getSubtitle());
        }

        holder.deviceName.setText(card.getSubtitle());

        // Virtual rows take their logo from the card type rather than from CardIconMapper.
        Drawable icon = ContextCompat.getDrawable(holder.itemView.getContext(), card.getCardType().getVirtualCardResId());

        holder.walletImage.setImageDrawable(icon);

        // Same dim-and-describe handling as physical rows, with its own blocked description.
        if (card.isBlocked()) {
            holder.blocked.setVisibility(View.VISIBLE);
            holder.walletImage.setImageAlpha(120);
            String contentDesc = mContext.getString(R.string.wallet_virtualcard_blocked_contentDescription);
            holder.walletImage.setContentDescription(contentDesc);
        } else {
            holder.blocked.setVisibility(View.INVISIBLE);
            holder.walletImage.setImageAlpha(255);
            holder.walletImage.setContentDescription(null);
        }
    }

    private class PhysicalCardViewHolder extends RecyclerView.ViewHolder {
        TextView cardName;
        TextView cardNumber;
        ImageView blocked;
        ImageView cardImage;

        PhysicalCardViewHolder(View view) {
            super(view);
            this.cardName = itemView.findViewById(R.id.physical_card_name);
            this.cardNumber = itemView.findViewById(R.id.physical_card_cardnumber);
            this.blocked = itemView.findViewById(R.id.physical_card_blocked_image);
            this.cardImage = itemView.findViewById(R.id.physical_card_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is being removed or the data changed before the
                    // next layout; the click is dropped then.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Card card = mCardList[position];
                    mCallback.displayCardDetails(card);
                }
            });
        }
    }

    private class VirtualCardViewHolder extends RecyclerView.ViewHolder {
        TextView cardName;
        TextView deviceName;
        ImageView blocked;
        ImageView walletImage;

        VirtualCardViewHolder(View view) {
            super(view);

            this.cardName = view.findViewById(R.id.virtual_card_name);
            this.deviceName = view.findViewById(R.id.virtual_card_subtitle);
            this.blocked = view.findViewById(R.id.virtual_card_blocked_image);
            this.walletImage = view.findViewById(R.id.virtualCardLogoImage);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Card virtualCard = mCardList[position];

                    // Opens the first card whose id matches the virtual card's physical card id,
                    // ignoring case; with no match the click does nothing.
                    for (Card associatedCard : mCardList) {
                        if (associatedCard.getId().equalsIgnoreCase(virtualCard.getPhysicalCardId())) {
                            mCallback.displayCardDetails(associatedCard);
                            break;
                        }
                    }
                }
            });
        }
    }

    interface Callback {
        /**
         * Implemented by the host to open the detail screen for the given card.
         */
        void displayCardDetails(Card card);
    }
}
