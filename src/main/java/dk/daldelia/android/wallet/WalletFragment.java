/*
 * Shows the wallet card list and keeps it current. On view creation it fetches cards through
 * WalletService, flattens each physical card and its virtual cards into one array and hands that
 * to a WalletAdapter; a saved or still-held array is shown again without fetching. It listens for
 * card invalidation while its view exists and reloads on each one. The add-to-wallet menu entry is
 * shown only while some loaded card has a Google Pay enrollable, and card clicks from the adapter
 * open the detail screen.
 */
package dk.daldelia.android.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity;
import dk.daldelia.android.wallet.addtowallet.AddToWalletUtils;
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity;
import dk.daldelia.android.wallet.model.Card;
import dk.daldelia.android.wallet.model.WalletEnrollable;
import dk.daldelia.android.wallet.service.WalletService;

import java.util.ArrayList;

/**
 * Fragment displaying the wallet.
 */
public class WalletFragment extends AbstractTaskFragment implements
        WalletService.OnCardsInvalidatedListener, WalletAdapter.Callback {
    /**
     * Bundle key under which the card array survives recreation.
     */
    private static final String DATA_CARD_LIST = WalletWidget.class.getName() + ".DATA_CARD_LIST";

    private Card[] mCardList;
    private Menu mMenu;
    private Handler mHandler;
    private RecyclerView mRecyclerView;


    public WalletFragment() {
        // The no-argument Handler binds to the Looper of the thread creating the fragment;
        // cardsInvalidated uses it to move reloads onto that thread.
        mHandler = new Handler();
    }

    public static WalletFragment newInstance() {
        return new WalletFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.wallet_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.blockcard_wallet_listview);
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));

        // Sums two dimensions in pixels and divides by the screen density: 32 px and 16 px on a
        // density-2 screen give 24, which setPadding then uses as pixels on all four sides.
        int padding = (int) ((getResources().getDimension(dk.daldelia.android.account.R.dimen.padding)
                + getResources().getDimension(dk.daldelia.android.account.R.dimen.listview_item_padding))
                / getResources().getDisplayMetrics().density);
        mRecyclerView.setPadding(padding, padding, padding, padding);

        if (savedInstanceState != null) {
            mCardList = (Card[]) savedInstanceState.getSerializable(DATA_CARD_LIST);
        }

        // The field also survives when only the view is rebuilt, so a held list is reused; a fetch
        // starts only when there is no list at all.
        if (mCardList == null) {
            loadCards(false);
        } else {
            onCreditCardsLoaded();
        }

        // Paired with the unregister in onDestroyView, since this method runs again whenever the
        // view is recreated.
        WalletService.registerOnCardsInvalidatedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        inflater.inflate(R.menu.wallet_menu, menu);
        // Menu creation and card loading can finish in either order; both call setupMenu, so the
        // entry's visibility reflects whichever happens last.
        setupMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_add_to_wallet) {
            startActivity(AddToWalletActivity.getLauncherIntent(getContext()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupMenu() {
        if (mMenu == null) {
            return;
        }

        MenuItem addToWalletItem = mMenu.findItem(R.id.action_add_to_wallet);
        addToWalletItem.setVisible(isEnrollableAvailable());
    }

    private void onCreditCardsLoaded() {
        // Null or empty shows the empty view and leaves the menu as it was.
        if (mCardList == null || mCardList.length < 1) {
            hideRecyclerView();
            return;
        }

        setupMenu();
        showRecyclerView();
        mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mRecyclerView.setAdapter(new WalletAdapter(mCardList, getContext(), this));
    }

    private void showRecyclerView() {
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideRecyclerView() {
        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires Card to be serializable; a null array is stored as null and leads to a fresh
        // fetch on restore.
        outState.putSerializable(DATA_CARD_LIST, mCardList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WalletService.unregisterOnCardsInvalidated(this);
    }

    private void loadCards(final boolean refresh) {
        // A load already running wins: a second call, including one from an invalidation, is
        // dropped rather than queued.
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        WalletService.getWalletCards(new AbstractResponseListener<Card[]>(this) {
            @Override
            public void success(Card[] result) {
                setWalletCards(result);
                onCreditCardsLoaded();
            }

            @Override
            public void done() {
                // Called once the request ends; it hides the indicator shown by
                // runAndShowProgressIndicator and calls stopped().
                super.done();
                hideProgressIndicator();
                stopped();
            }
        }, refresh);
    }


    /**
     * Combine virtual and physical cards into a 1 dimensional array.
     *
     * @param cards All cards.
     */
    private void setWalletCards(Card[] cards) {
        // A null result keeps the previous array, which onCreditCardsLoaded then shows again.
        if (cards == null) {
            return;
        }
        ArrayList<Card> list = new ArrayList<>();

        for (Card card : cards) {
            list.add(card);
            // Each physical card is followed by its virtual cards, so [P1 with V1 and V2, P2]
            // becomes [P1, V1, V2, P2]; WalletAdapter finds a virtual card's physical card in this
            // same array.
            if (card.getVirtualCards().size() > 0) {
                list.addAll(card.getVirtualCards());
            }
        }

        mCardList = list.toArray(new Card[list.size()]);
    }

    @Override
    public void cardsInvalidated() {
        // Posting through the handler runs the reload on the fragment's thread, whatever thread
        // the service calls this from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCards(true);
            }
        });
    }

    /* WalletAdapter.Callback implementation */
    @Override
    public void displayCardDetails(Card card) {
        startActivity(CardDetailsActivity.getLauncherIntent(getContext(), card));
    }

    private boolean isEnrollableAvailable() {
        // Without cards the add-to-wallet entry stays hidden.
        if (mCardList == null || mCardList.length < 1) {
            return false;
        }

        // This is true as soon as one card has an enrollable that qualifies for Google Pay. A card
        // with a null enrollable list (e.g. a virtual card) is skipped.
        for (Card card : mCardList) {
            if (card.getWalletEnrollable() == null) {
                continue;
            }
            for (WalletEnrollable enrollable : card.getWalletEnrollable()) {

                if (AddToWalletUtils.isWalletEnrollableForGooglePay(enrollable)) {
                    return true;
                }
            }
        }

        return false;
    }
}
