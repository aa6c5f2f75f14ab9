/*
 * Shows the details of one card: its icon, name and subtitle, a label/value list, and a list of
 * its virtual cards, each with its own action toolbar. The card comes in through the fragment
 * arguments, is held in mCard and is saved across state restore. Block, unblock and delete
 * requests go through WalletService. Their listeners look for this card's id in the returned
 * result list and report the outcome with a toast, or with a dialog when touch exploration is on.
 * On success they reload the wallet cards to refresh mCard and rebuild the views. Confirmation and
 * error dialogs are handed to the hosting activity through Callback, and the base class's
 * running/stopped flag lets only one request run at a time.
 */
package dk.daldelia.android.wallet.carddetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.ExecutionOutputObject;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;
import dk.daldelia.android.util.ObjectMapperUtils;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.Card;
import dk.daldelia.android.wallet.model.CardActions;
import dk.daldelia.android.wallet.model.Data;
import dk.daldelia.android.wallet.model.DataStatusType;
import dk.daldelia.android.wallet.model.OutputObjectOTP;
import dk.daldelia.android.wallet.service.WalletService;
import dk.daldelia.android.wallet.util.CardIconMapper;

import java.util.ArrayList;
import java.util.List;

public class CardDetailsFragment extends AbstractTaskFragment {
    private static final String TAG = CardDetailsFragment.class.getSimpleName(); // for debugging purposes

    /**
     * Key for the card passed in by newInstance.
     */
    private static final String ARGUMENT_SELECTED_CARD =
            CardDetailsFragment.class.getName() + ".ARGUMENT_SELECTED_CARD";
    /**
     * Key for the saved-state copy of mCard. It is kept apart from the argument key so that a card
     * refreshed after an action is restored instead of the card first passed in.
     */
    private static final String DATA_CARD =
            CardDetailsFragment.class.getName() + ".DATA_CARD";

    /**
     * Hosting activity, cast in onAttach. An activity that does not implement Callback makes that
     * cast throw ClassCastException.
     */
    private Callback callback;
    /**
     * Card on screen. getCards replaces it with the freshly loaded card that has the same id.
     */
    private Card mCard;
    private VirtualCardAdapter mVirtualCardAdapter;
    /**
     * Options menu, null until onCreateOptionsMenu runs. setupCardActions does nothing while it is
     * null.
     */
    private Menu menu;

    /**
     * The card is stored with putSerializable, so Card must be Serializable. onActivityCreated
     * reads it back.
     */
    static CardDetailsFragment newInstance(Card card) {
        CardDetailsFragment fragment = new CardDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_SELECTED_CARD, card);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns the current mCard, which may be the refreshed copy loaded after an action rather
     * than the card passed in.
     */
    public Card getPhysicalCard() {
        return mCard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_details_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback, because every dialog in this fragment is shown through
        // it.
        callback = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Saved state is checked first so that a restored, possibly refreshed card takes priority.
        // The argument is only a fallback.
        if (savedInstanceState != null) {
            mCard = (Card) savedInstanceState.getSerializable(DATA_CARD);
        }

        if (mCard == null) {
            mCard = (Card) getArguments().getSerializable(ARGUMENT_SELECTED_CARD);
        }

        // Needs both a non-null mCard and the inflated layout. Both hold here because
        // onActivityCreated runs after onCreateView.
        setupCardView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a request is still marked running when the fragment resumes, the progress indicator
        // is shown again so the screen matches that state.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving mCard keeps a card refreshed by getCards across recreation, instead of falling
        // back to the original argument.
        outState.putSerializable(DATA_CARD, mCard);
    }

    /**
     * Runs at creation and again after each successful refresh. It builds new adapters every time
     * rather than updating the old ones.
     */
    private void setupCardView() {
        setupCardTitleView();
        setupDetailsView();
        setupCardActions();

        List<Card> virtualCards = mCard.getVirtualCards();
        RecyclerView view = (RecyclerView) findViewById(R.id.virtualCardlist);
        View virtualCardlistHeader = findViewById(R.id.virtualCardlistHeader);

        // getVirtualCards must not be null here. With zero virtual cards, both the list and its
        // header are hidden and no new adapter is set.
        if (virtualCards.size() < 1) {
            view.setVisibility(RecyclerView.GONE);
            virtualCardlistHeader.setVisibility(RecyclerView.GONE);
        } else {
            view.setVisibility(RecyclerView.VISIBLE);
            virtualCardlistHeader.setVisibility(RecyclerView.VISIBLE);
            // Copies the list into an array at this moment, so later changes to the card's list do
            // not reach this adapter.
            mVirtualCardAdapter = new VirtualCardAdapter(virtualCards.toArray(new Card[virtualCards.size()]));
            view.setAdapter(mVirtualCardAdapter);
        }
    }

    private void setupCardTitleView() {
        ImageView cardImage = (ImageView) findViewById(R.id.title_view_card_image);
        // The icon resource is picked from the card type together with the primary and secondary
        // brand.
        cardImage.setImageDrawable(ContextCompat.getDrawable(getContext(), CardIconMapper
                    .getCardIconResId(mCard.getCardType(),
                                      mCard.getPrimaryBrand(),
                                      mCard.getSecondaryBrand())));

            TextView cardName = (TextView) findViewById(R.id.title_view_card_name);
        cardName.setText(mCard.getCardName());

        TextView cardNumber = (TextView) findViewById(R.id.title_view_card_number);
        cardNumber.setText(mCard.getSubtitle());

    }

    private void setupDetailsView() {
        RecyclerView detailsList = (RecyclerView) findViewById(R.id.card_details_list);
        // The adapter is built with an empty list, and its public mList field is then set directly
        // to the card's pairs before it is attached.
        LabelValueRecyclerViewAdapter adapter = new LabelValueRecyclerViewAdapter(new ArrayList<>());
        adapter.mList = mCard.getLabelValuePairs();
        detailsList.setAdapter(adapter);
    }

    /**
     * Called both from setupCardView, where the menu may not exist yet, and from
     * onCreateOptionsMenu. Whichever runs last sets the item visibility, and a refresh re-applies
     * it.
     */
    private void setupCardActions() {
        if (menu == null) {
            return;
        }

        CardActions actions = mCard.getActions();
        MenuItem block = menu.findItem(R.id.action_block);
        // Block and unblock are shown only when the card's action flags allow them.
        block.setVisible(actions.isBlock());

        MenuItem unblock = menu.findItem(R.id.action_unblock);
        unblock.setVisible(actions.isUnblock());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored before inflating so that setupCardActions, called just below, can
        // find the items.
        this.menu = menu;
        inflater.inflate(R.menu.card_details_menu, menu);
        setupCardActions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block on a card that has virtual cards first asks the host to show a confirmation
        // dialog. Without virtual cards, the block request is sent at once.
        if (item.getItemId() == R.id.action_block) {
            if (mCard.getVirtualCards().size() > 0) {
                callback.onShowConfirmBlockPhysicalCardDialog();
            } else {
                blockPhysicalCardConfirmed();
            }
            return true;
        } else if (item.getItemId() == R.id.action_unblock) {
            // Unblock on a card with virtual cards asks the host for a confirmation dialog. With
            // zero virtual cards it goes straight to the compromised-card question, and only
            // onCardNotCompromisedConfirmed then sends the unblock.
            if (mCard.getVirtualCards().size() > 0) {
                callback.onShowConfirmUnblockVirtualCardDialog();
            } else {
                onBlockVirtualCardsConfirmed();
            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached from the unblock path. It sends no request; it only asks the host to show the
     * compromised-card question.
     */
    void onBlockVirtualCardsConfirmed() {
        callback.onShowIsCardCompromisedDialog();
    }

    /**
     * Sends the unblock request for the card on screen.
     */
    void onCardNotCompromisedConfirmed() {
        // Card is secure ..
        unblockCard(mCard);
    }

    /**
     * Sends the block request for the card on screen.
     */
    void blockPhysicalCardConfirmed() {
        blockCard(mCard);
    }

    /**
     * Used for both the main card and virtual cards. If another request is running, the call is
     * dropped with no message.
     */
    private void blockCard(Card card) {
        if (isRunning()) {
            return;
        }

        // Marking the fragment running before the call makes repeat taps return early until done()
        // clears the flag.
        running();
        showProgressIndicator();

        WalletService.blockCard(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.WALLET) {

            // Set only when this card's entry in the result reports SUCCESS. done() reads it to
            // decide whether to reload the cards.
            private boolean success = false;

            @Override
            public void handleStatusMessage(StatusMessage statusMessage) {
                // Do nothing
            }

            @Override
            public void success(StatusMessage statusMessage) {
                // A missing status message or output object leaves success false, so no message is
                // shown and no refresh follows.
                if (statusMessage != null && statusMessage.getExecutionOutputObject() != null) {
                    ExecutionOutputObject ro = statusMessage.getExecutionOutputObject();
                    try {
                        // Turns the generic output object into OutputObjectOTP. A shape that does
                        // not fit throws IllegalArgumentException, which the catch below logs,
                        // leaving success false.
                        OutputObjectOTP outputObjectOTP = ObjectMapperUtils.getObjectMapper().convertValue(ro.getOutputObject(), OutputObjectOTP.class);
                        if (outputObjectOTP != null) {
                            for (Data data : outputObjectOTP.getDataList()) {
                                // Ids are compared ignoring case, and the first match decides the
                                // outcome. For example, with card id "A1" and entries [{"a1",
                                // FAILED}, {"A1", SUCCESS}], the first entry matches, the
                                // call-bank dialog is shown, and the loop breaks. If no entry
                                // matches, nothing is shown.
                                if (data.getId().equalsIgnoreCase(card.getId())) {
                                    if (data.getStatus() == DataStatusType.SUCCESS) {
                                        success = true;
                                        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                        // With touch exploration on, a modal dialog is used
                                        // instead of a toast.
                                        if (am.isTouchExplorationEnabled()) {
                                            displayAccessibilityDialog(R.string.wallet_blockcard_success_label);
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_blockcard_success_label);
                                        }
                                    } else {
                                        // A failed block asks the host for a call-the-bank dialog.
                                        // Unblock and delete failures show a toast or dialog
                                        // instead.
                                        callback.onShowCallBankDialog(getContext().getString(R.string.wallet_blockcard_dialog_title), getContext().getString(R.string.wallet_blockcard_error_label));
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.d(TAG, "BlockCard - Unexpected type of ExecutionObject : " + ex.getMessage());
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, StatusMessage statusMessage) {
                // A network failure shows the error's own title and message through the host.
                callback.onShowCallBankDialog(networkError.getTitle(), networkError.getMessage());
            }

            @Override
            public void done() {
                // stopped() must run before getCards(), otherwise getCards' isRunning guard would
                // return at once and skip the refresh.
                CardDetailsFragment.this.stopped();
                CardDetailsFragment.this.hideProgressIndicator();
                if (success) {
                    getCards();
                }
            }

        }, card);
    }

    /**
     * Same flow as blockCard. Here a failed status is shown as a toast or dialog, and network
     * errors are left to the base listener because error() is not overridden.
     */
    private void unblockCard(Card card) {
        if (isRunning()) {
            return;
        }

        running();
        showProgressIndicator();
        WalletService.unBlockCard(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.WALLET) {

            private boolean success = false;

            @Override
            public void handleStatusMessage(StatusMessage statusMessage) {
                // Do nothing
            }

            @Override
            public void success(StatusMessage statusMessage) {

                if (statusMessage != null && statusMessage.getExecutionOutputObject() != null) {
                    ExecutionOutputObject ro = statusMessage.getExecutionOutputObject();
                    try {
                        OutputObjectOTP outputObjectOTP = ObjectMapperUtils.getObjectMapper().convertValue(ro.getOutputObject(), OutputObjectOTP.class);
                        if (outputObjectOTP != null) {
                            for (Data data : outputObjectOTP.getDataList()) {
                                if (data.getId().equalsIgnoreCase(card.getId())) {
                                    // The accessibility manager is fetched before the status check
                                    // because both the success branch and the failure branch use
                                    // it.
                                    AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                    if (data.getStatus() == DataStatusType.SUCCESS) {
                                        success = true;
                                        if (am.isTouchExplorationEnabled()) {
                                            displayAccessibilityDialog(R.string.wallet_unblockcard_success_label);
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_unblockcard_success_label);
                                        }
                                    } else {
                                        if (am.isTouchExplorationEnabled()) {
                                            displayAccessibilityDialog(R.string.wallet_unblockcard_error_label);
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_unblockcard_error_label);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.d(TAG, "UnblockCard - Unexpected type of ExecutionObject : " + ex.getMessage());
                    }
                }
            }

            @Override
            public void done() {
                CardDetailsFragment.this.stopped();
                CardDetailsFragment.this.hideProgressIndicator();
                if (success) {
                    getCards();
                }
            }

        }, card);
    }

    /**
     * Reached only from a virtual card's toolbar, with no confirmation step. It follows the same
     * result handling as unblockCard.
     */
    private void deleteCard(Card card) {
        if (isRunning()) {
            return;
        }

        running();
        showProgressIndicator();
        WalletService.deleteCard(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.WALLET) {

            private boolean success = false;

            @Override
            public void handleStatusMessage(StatusMessage statusMessage) {
                // Do nothing
            }

            @Override
            public void success(StatusMessage statusMessage) {

                if (statusMessage != null && statusMessage.getExecutionOutputObject() != null) {
                    ExecutionOutputObject ro = statusMessage.getExecutionOutputObject();
                    try {

                        OutputObjectOTP outputObjectOTP = ObjectMapperUtils.getObjectMapper().convertValue(ro.getOutputObject(), OutputObjectOTP.class);
                        if (outputObjectOTP != null) {
                            for (Data data : outputObjectOTP.getDataList()) {
                                if (data.getId().equalsIgnoreCase(card.getId())) {
                                    AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                                    if (data.getStatus() == DataStatusType.SUCCESS) {
                                        success = true;
                                        if (am.isTouchExplorationEnabled()) {
                                            displayAccessibilityDialog(R.string.wallet_deletecard_success_label);
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_deletecard_success_label);
                                        }
                                    } else {
                                        if (am.isTouchExplorationEnabled()) {
                                            displayAccessibilityDialog(R.string.wallet_deletecard_error_label);
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_deletecard_error_label);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.d(TAG, "UnblockCard - Unexpected type of ExecutionObject : " + ex.getMessage());
                    }
                }
            }

            @Override
            public void done() {
                CardDetailsFragment.this.stopped();
                CardDetailsFragment.this.hideProgressIndicator();
                if (success) {
                    getCards();
                }
            }
        }, card);
    }

    /**
     * Reloads every wallet card so that mCard can be replaced with the server's current copy.
     */
    private void getCards() {
        if (isRunning()) {
            return;
        }

        running();
        showProgressIndicator();

        WalletService.getWalletCards(new AbstractResponseListener<Card[]>(this) {

            @Override
            public void success(Card[] cards) {
                // A null result leaves mCard and the views unchanged. done() still clears the
                // running flag.
                if (cards == null) {
                    return;
                }

                for (Card card : cards) {
                    // Finds the card with the same id, ignoring case, then replaces mCard and
                    // rebuilds all views from it. If no card matches, the old mCard stays on
                    // screen.
                    if (card.getId().equalsIgnoreCase(mCard.getId())) {
                        mCard = card;
                        setupCardView();
                        return;
                    }
                }
            }

            @Override
            public void done() {
                // Clears the progress indicator and the running flag. No refresh is chained here,
                // so there is no loop.
                CardDetailsFragment.this.hideProgressIndicator();
                CardDetailsFragment.this.stopped();
            }

        }, true);
    }

    /**
     * Implemented by the hosting activity. Each method asks the host to show a dialog, so the
     * fragment itself opens no confirmation dialogs.
     */
    interface Callback {

        void onShowConfirmBlockPhysicalCardDialog();

        void onShowConfirmUnblockVirtualCardDialog();

        void onShowIsCardCompromisedDialog();

        void onShowCallBankDialog(String title, String message);

    }

    /**
     * Inner class rather than static so that binding can read the parent's mCard.
     */
    public class VirtualCardAdapter extends RecyclerView.Adapter<VirtualCardAdapter.VirtualCardViewHolder> {

        private Card[] virtualCards;

        public class VirtualCardViewHolder extends RecyclerView.ViewHolder {

            public ImageView cardLogo;
            public TextView cardName;
            public TextView subtitle;
            public TextView cardExpire;
            public TextView cardActive;
            public Toolbar toolbar;
            public LinearLayout headerSection;

            public VirtualCardViewHolder(View v) {
                super(v);
                cardLogo = v.findViewById(R.id.virtualCardLogoImage);
                cardName = v.findViewById(R.id.cardTitle);
                subtitle = v.findViewById(R.id.cardSubTitle);
                cardExpire = v.findViewById(R.id.cardExpire);
                cardActive = v.findViewById(R.id.cardActive);
                toolbar = v.findViewById(R.id.virtualCardToolbar);
                headerSection = v.findViewById(R.id.cardLayout);
            }
        }

        public VirtualCardAdapter(Card[] cards) {
            this.virtualCards = cards;
        }

        @Override
        public VirtualCardViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.virtual_card_cardview, parent, false);

            return new VirtualCardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final VirtualCardViewHolder holder, int position) {
            // Position indexes straight into the array captured when the adapter was built.
            final Card card = virtualCards[position];

            // The header colour and logo come from the parent card's type, not from the virtual
            // card's own type.
            holder.headerSection.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), mCard.getCardType().getColorId()));
            holder.cardLogo.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), mCard.getCardType().getVirtualCardResId()));
            holder.cardName.setText(card.getCardName());
            holder.subtitle.setText(card.getSubtitle());
            // A null expiry sets empty text, so a recycled holder does not keep the previous
            // card's date.
            if (card.getExpiresDate() != null) {
                holder.cardExpire.setText(card.getExpiresDate().getDisplayValue());
            } else {
                holder.cardExpire.setText("");
            }

            holder.cardActive.setText(card.getCardStatusLocalized());

            // Holders are recycled, so the menu is cleared before inflating. Otherwise every bind
            // would add another set of items.
            holder.toolbar.getMenu().clear();
            holder.toolbar.inflateMenu(R.menu.card_details_virtual_card_menu);

            CardActions actions = card.getActions();
            // Each virtual card shows only the actions its own flags allow.
            holder.toolbar.getMenu().findItem(R.id.action_block).setVisible(actions.isBlock());
            holder.toolbar.getMenu().findItem(R.id.action_unblock).setVisible(actions.isUnblock());
            holder.toolbar.getMenu().findItem(R.id.action_delete).setVisible(actions.isDelete());

            // A new listener is made on every bind with this position's card, so a recycled holder
            // acts on the card it now shows.
            holder.toolbar.setOnMenuItemClickListener(new CardOnMenuItemClickListener(card));

        }

        @Override
        public int getItemCount() {
            // A null array gives an empty list rather than an exception.
            return virtualCards == null ? 0 : virtualCards.length;
        }

    }

    /**
     * Sends a virtual card's toolbar actions straight to the request methods, without the host
     * confirmations used by the main card's options menu.
     */
    private class CardOnMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

        private Card virtualCard;

        public CardOnMenuItemClickListener(Card virtualCard) {
            this.virtualCard = virtualCard;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_block) {
                blockCard(virtualCard);
                return true;

            } else if (item.getItemId() == R.id.action_delete) {
                deleteCard(virtualCard);
                return true;

            } else if (item.getItemId() == R.id.action_unblock) {
                unblockCard(virtualCard);
                return true;

            }
            // Returning false leaves any other item unhandled.
            return false;
        }
    }

    /**
     * Used instead of a toast when touch exploration is on. setCancelable(false) means the user
     * must press OK, and pressing OK only closes the dialog. The OK label comes from the shared
     * library's resources, not the wallet's.
     */
    private void displayAccessibilityDialog(int messageStringId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(messageStringId)
                .setCancelable(false)
                .setPositiveButton(getContext().getResources().getString(dk.daldelia.android.R.string.app_ok_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
        builder.create().show();
    }

}
