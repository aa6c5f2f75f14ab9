/*
 * Shows the user's payment cards in a widget that switches between a compact widget mode and a
 * full-screen list. Cards are fetched through WalletService and split by setWalletCards into a
 * short list of up to three unblocked cards for widget mode and a full list that also holds
 * virtual cards for full-screen mode. The list for the current layout is then handed to a
 * WalletAdapter. The three arrays are stored in the saved-instance bundle, so a restored widget
 * redraws without fetching again. The widget reloads when WalletService reports invalidated cards,
 * and it shows the footer's add-to-wallet action only when Google Pay is enabled in the app
 * configuration, is installed, and some card can still be enrolled.
 */
package dk.daldelia.android.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity;
import dk.daldelia.android.wallet.addtowallet.AddToWalletUtils;
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity;
import dk.daldelia.android.wallet.model.Card;
import dk.daldelia.android.wallet.model.WalletEnrollable;
import dk.daldelia.android.wallet.service.WalletService;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is where the catalog define the instance of the widget
 */
public class WalletWidget extends AbstractWidget implements WalletService.OnCardsInvalidatedListener, WalletAdapter.Callback {

    static final int VIEW_TYPE_PHYSICAL_CARD = 0;
    static final int VIEW_TYPE_VIRTUAL_CARD = 1;
    private static final String TAG = WalletWidget.class.getSimpleName() + ".TAG";
    /**
     * Bundle keys are prefixed with the fully qualified class name so they stay distinct from
     * other entries written into the same saved-state bundle.
     */
    private static final String DATA_WIDGET_FULLSCREEN_LIST = WalletWidget.class.getName() + ".DATA_WIDGET_FULLSCREEN_LIST";
    private static final String DATA_WIDGET_CARD_LIST = WalletWidget.class.getName() + ".DATA_WIDGET_CARD_LIST";
    private static final String DATA_CARD_LIST = WalletWidget.class.getName() + ".DATA_CARD_LIST";
    /**
     * Upper bound on rows in widget mode: with five unblocked cards, only the first three in
     * service order reach mWidgetCardList.
     */
    private static final int MAX_CARDS_IN_WIDGET_MODE = 3;
    private static final String GOOGLE_PAY_PACKAGE_ID = "com.google.android.apps.walletnfcrel";
    private static final String GOOGLE_PAY_WALLET = "GOOGLEPAY";

    private RecyclerView mRecyclerView;

    /**
     * Cards exactly as returned by the service; only this array is scanned when deciding whether
     * any card can be enrolled in Google Pay.
     */
    private Card[] mCardList;
    /**
     * Widget-mode list: at most MAX_CARDS_IN_WIDGET_MODE unblocked cards, in service order.
     */
    private Card[] mWidgetCardList;
    /**
     * Full-screen list: every card, blocked or not, each followed directly by its virtual cards.
     */
    private Card[] mWidgetFullScreenList;

    /**
     * Creates an instance of class
     *
     * @param id           The id of the widget
     * @param fromCatalog  Tell if it has been invoked from the catalog of from the home page.
     * @param initialValue The initial value which have been used in order to create the Widget instance
     */
    public WalletWidget(String id, boolean fromCatalog, Map<String, Object> initialValue) {
        super(id, fromCatalog, initialValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.wallet_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // The full-screen action stays disabled until onCreditCardsLoaded or showEmptyView has
        // cards to show.
        getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setEnabled(false);
        mRecyclerView = (RecyclerView) findViewById(R.id.blockcard_wallet_listview);
        // Turns off nested scrolling for the list, so it does not take part in nested scroll
        // dispatch with its scrolling parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // On recreation all three arrays are read back from the keys written in
        // onSaveWidgetInstanceState.
        if (savedInstanceState != null) {
            mWidgetCardList = (Card[]) savedInstanceState.getSerializable(DATA_WIDGET_CARD_LIST);
            mWidgetFullScreenList = (Card[]) savedInstanceState.getSerializable(DATA_WIDGET_FULLSCREEN_LIST);
            mCardList = (Card[]) savedInstanceState.getSerializable(DATA_CARD_LIST);
        }

        // A null widget list means nothing was restored, so cards are fetched without reset;
        // otherwise the restored arrays are drawn directly.
        if (mWidgetCardList == null) {
            loadCards(false);
        } else {
            onCreditCardsLoaded();
        }

        // Paired with the unregister call in onDestroy, so the service stops calling back into a
        // destroyed widget.
        WalletService.registerOnCardsInvalidatedListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WalletService.unregisterOnCardsInvalidated(this);
    }

    /**
     * Redraws for the current layout. Widget mode with an empty widget list falls back to the
     * empty view; full-screen mode always shows the list. If every card is blocked, widget mode is
     * empty but full-screen still lists them all.
     */
    private void onCreditCardsLoaded() {
        if (getLayoutState() == LAYOUT_STATE_WIDGET && (mWidgetCardList == null || mWidgetCardList.length < 1)) {
            showEmptyView();
            return;
        }

        getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setEnabled(true);
        getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setVisible(true);

        showRecyclerView();
        // Full-screen fills its parent with the full list; widget mode wraps its content so the
        // height fits the short list.
        switch (getLayoutState()) {
            case LAYOUT_STATE_FULL_SCREEN:
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                mRecyclerView.setAdapter(new WalletAdapter(mWidgetFullScreenList, getContext(), this));
                break;
            case LAYOUT_STATE_WIDGET:
                getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setEnabled(true);
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mRecyclerView.setAdapter(new WalletAdapter(mWidgetCardList, getContext(), this));
                break;
        }

        // Re-evaluated after every redraw, because mCardList may have just changed.
        refreshAddToWalletActionVisiblity();
    }

    /**
     * Both layout switches redraw through the same path, which selects the list and height from
     * getLayoutState().
     */
    @Override
    protected void onFullScreenLayout() {
        onCreditCardsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onCreditCardsLoaded();
    }

    /**
     * Even with an empty widget list, the full-screen action stays reachable when the full list
     * has cards, such as blocked ones.
     */
    private void showEmptyView() {
        hideRecyclerView();
        if (mWidgetFullScreenList != null && mWidgetFullScreenList.length > 0) {
            getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setVisible(true);
            getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setEnabled(true);
        } else {
            getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setVisible(false);
        }
    }

    private void showRecyclerView() {
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideRecyclerView() {
        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * All three arrays are saved so onWidgetCreated can skip loading after recreation.
     */
    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(DATA_CARD_LIST, mCardList);
        savedInstanceState.putSerializable(DATA_WIDGET_CARD_LIST, mWidgetCardList);
        savedInstanceState.putSerializable(DATA_WIDGET_FULLSCREEN_LIST, mWidgetFullScreenList);
    }

    @Override
    protected boolean hasFooterToolbar() {
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.blockcard_wallet_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        // The full-screen item toggles between modes and retitles itself to name the next action;
        // the listener always returns false.
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        item.setTitle(R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        item.setTitle(R.string.app_showAll_action);
                    }
                } else if (item.getItemId() == R.id.action_add_to_wallet) {
                    startActivity(AddToWalletActivity.getLauncherIntent(getContext()));
                }

                return false;
            }
        };
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.cardOverview_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configurationModel) {
        return configurationModel.isCardsOverview();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfig) {
        return widgetServiceConfig.isBlockCard();
    }

    /**
     * The isRunning guard keeps a second request from starting while one is in flight. The retry
     * click handler repeats the call with the same reset flag. A reset of true is used after
     * invalidation, and false on first creation.
     */
    private void loadCards(final boolean reset) {
        if (isRunning()) {
            return;
        }

        running();
        WidgetResponseListener<Card[]> listener = new WidgetResponseListener<Card[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCards(reset);
            }
        }) {
            @Override
            public void success(Card[] cards) {
                // The new cards are stored and split first, so the redraw reads the fresh arrays.
                setWalletCards(cards);
                onCreditCardsLoaded();
            }

            @Override
            public void done() {
                // Runs the listener's own completion, then the widget's done(), which pairs with
                // the running() call above.
                super.done();
                WalletWidget.this.done();
            }
        };

        WalletService.getWalletCards(listener, reset);
    }

    /**
     * A null result is ignored, keeping the previous lists. Example: A (unblocked, virtuals V1,
     * V2), B (blocked), C, D, E unblocked gives widget [A, C, D] and full [A, V1, V2, B, C, D, E].
     */
    private void setWalletCards(Card[] cardList) {
        if (cardList == null) return;

        List<Card> mainScreenList = new ArrayList<>();
        List<Card> widgetList = new ArrayList<>();

        int cardsCount = 0;
        for (Card card : cardList) {
            //Add unblocked cards to widget list
            if (!card.isBlocked() && cardsCount < MAX_CARDS_IN_WIDGET_MODE) {
                widgetList.add(card);
                cardsCount++;
            }
            //Every card, blocked or not, in full screen mode
            mainScreenList.add(card);
            //Add virtual cards to main screen list
            if(card.getVirtualCards().size() > 0){
                mainScreenList.addAll(card.getVirtualCards());
            }
        }

        mCardList = cardList;
        mWidgetCardList = widgetList.toArray(new Card[widgetList.size()]);
        mWidgetFullScreenList = mainScreenList.toArray(new Card[mainScreenList.size()]);
    }

    /**
     * Shows the "add to wallet" action only when Google Pay is enabled,
     * installed and at least one card can be enrolled.
     */
    private void refreshAddToWalletActionVisiblity(){
        // Before the toolbar exists or cards have loaded, the action's visibility is left as it
        // is.
        if(getWidgetToolbar() == null
                || getWidgetToolbar().getMenu() == null
                || mCardList == null)
            return;

        boolean enrollableCards = false;
        AppConfigurationModel model = AbstractService.getSessionHandler().getAppConfiguration();

        // The configuration flag is checked first, then the installed-package lookup, and only
        // then the card scan; if any check fails, the action is hidden.
        if (model != null && model.isEnableGooglePay() && isGooglePayInstalled())
            enrollableCards = enrollableCardsPresent();

        Log.d(TAG, "One or more cards to enroll: " + enrollableCards);
        getWidgetToolbar().getMenu().findItem(R.id.action_add_to_wallet).setVisible(enrollableCards);
    }

    /**
     * Returns true at the first Google Pay enrollable entry whose card has no virtual cards, or
     * when the stored wallet id or device hardware id is empty, or when none of the card's virtual
     * cards is enrolled for that wallet and device. An entry whose card already has an enrolled
     * virtual card is skipped.
     */
    private boolean enrollableCardsPresent(){
        for(final Card card : mCardList){
            final List<WalletEnrollable> walletEnrollableList = card.getWalletEnrollable();
            final List<Card> virtualCards = card.getVirtualCards();

            if(walletEnrollableList == null || walletEnrollableList.isEmpty())
                continue;

            for(WalletEnrollable walletEnrollable : walletEnrollableList){
                if (!AddToWalletUtils.isWalletEnrollableForGooglePay(walletEnrollable))
                    continue;

                //Found google pay card...
                if(virtualCards == null || virtualCards.isEmpty()){
                    Log.d(TAG, "No virtual cards - setting enrollableCards to true");
                    return true;
                }

                //check if a virtual card is already enrolled in this wallet on this device
                boolean googlePayCardPresent = false;
                // Empty defaults mark missing identifiers, and a missing one is treated as
                // "enrollable" just below.
                final String walletId = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.walletId, "");
                final String stableDevicedHardwareId = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.stableDeviceHardwareId, "");

                if(walletId.isEmpty() || stableDevicedHardwareId.isEmpty())
                    return true;

                // Every virtual card is checked without breaking early; one match is enough to
                // skip this entry.
                for(Card virtualCard : virtualCards){
                    if(AddToWalletUtils.isCardAlreadyEnrolledForGooglePay(virtualCard, walletId, stableDevicedHardwareId)) {
                        Log.d(TAG, "WalletId: " + walletId + " - virtualCard already present");
                        googlePayCardPresent = true;
                    }
                }

                if(googlePayCardPresent)
                    continue;

                Log.d(TAG, "Card not present in wallet...");
                return true;
            }
        }
        Log.d(TAG, "Didn't find any cards to enroll");
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * signal used here.
     */
    private boolean isGooglePayInstalled(){
        final PackageManager packageManager = getContext().getPackageManager();
        boolean isInstalled;
        try {
            packageManager.getPackageInfo(GOOGLE_PAY_PACKAGE_ID, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    @Override
    public void cardsInvalidated() {
        // mHandler is inherited; posting runs the reload on that handler's looper rather than on
        // the thread that raised the invalidation.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCards(true);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Does not call loadCards itself; it only asks WalletService to reset its cards.
        WalletService.resetCards();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on resume, since Google Pay installation or enrollment can change while the
        // widget is off screen.
        refreshAddToWalletActionVisiblity();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // A single action that opens WalletActivity under the widget title, with an overview count
        // of -1.
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return WalletActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        return actions;
    }

    @Override
    public void displayCardDetails(Card card) {
        // Tapping a card in either list opens its details screen.
        startActivity(CardDetailsActivity.getLauncherIntent(getContext(), card));
    }
}
