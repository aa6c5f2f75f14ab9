/*
 * Shows the accounts of the preferred agreement as a dashboard widget, either as a short compact
 * list or as a full-screen list. Loading is a chain: onWidgetCreated calls loadAccounts, its
 * done() calls loadFavouriteAccounts, and that done() calls onAccountsLoaded, which turns the
 * cached mAccounts and mFavorites into rows and installs a fresh DragableAccountListAdapter. In
 * full screen, when shared agreements are configured, a loader row is appended and
 * loadSharedAgreementAccounts adds grouped shared accounts to that adapter. A State strategy from
 * AccountConfigurationProvider decides how rows look, the title, whether drag-to-transfer is
 * offered and whether the toolbar shows. AccountService reset and favourites callbacks restart the
 * chain on mHandler, and long-pressing a debit row opens a credit-account picker and starts a drag
 * whose drop opens a quick transfer.
 */
package dk.daldelia.android.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.IMobileFavorites;
import dk.daldelia.android.account.model.MobileFavoriteAccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.SdcDragShadowBuilder;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List account for selected agreement.
 */
public class AccountListWidget extends AbstractWidget implements AccountListRecyclerAdapter.Callback,
        AccountService.OnAccountReset, AccountService.OnFavoritesChanged {
    /**
     * Bundle key for the serialized accounts response; the class-name prefix keeps it apart from
     * keys that other widgets put into the same saved state.
     */
    private static final String DATA_ACCOUNTS = AccountListWidget.class.getName() + ".DATA_ACCOUNTS";

    /**
     * Maximum number of rows in the compact layout when the user has no favourites; it is not
     * applied when favourites exist.
     */
    private static final int ACCOUNT_LIST_SIZE_STATE_WIDGET = 3;
    /**
     * Fetched once in the constructor; it drives the toolbar, the title, the drag flag and the
     * shared-agreement rows.
     */
    private State mState;
    /**
     * Stays null until an accounts request succeeds; onWidgetCreated uses that null check to
     * decide how much has to be fetched.
     */
    private AccountsResponse mAccounts;
    private View mEmptyView;
    private MenuItem mMenuItemFullscreen;
    private MenuItem mMenuItemFavorites;
    /**
     * Null until the favourites request succeeds; null or an empty favourites list makes the
     * compact layout fall back to the first three accounts.
     */
    private IMobileFavorites mFavorites;
    private RecyclerView mRecyclerView;
    /**
     * Replaced on every onAccountsLoaded call; the shared-agreement methods always act on
     * whichever instance is current, so they must run after it is set.
     */
    private AccountListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;

    /**
     * Last shared-agreement response, which onAgreementAccountsLoaded reads right after success
     * stores it.
     */
    private SharedAgreementGroups mSharedAgreementGroups;

    public AccountListWidget(String key, boolean isFullScreen, Map<String, Object> widgetData) {
        super(key, isFullScreen, widgetData);
        // The State chosen by configuration is read here so that getTitle and later callbacks can
        // use it before any data arrives.
        mState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_list_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // Both footer actions start disabled and are enabled only once onAccountsLoaded has at
        // least one account to show.
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mMenuItemFullscreen.setEnabled(false);

        mMenuItemFavorites = getWidgetToolbar().getMenu().findItem(R.id.action_select_accounts);
        mMenuItemFavorites.setEnabled(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.accountListWidgetRecyclerView);
        mEmptyView = findViewById(android.R.id.empty);
        // Turns off nested scrolling so the RecyclerView does not dispatch nested scroll events to
        // its parents.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerListItemDecoration.VERTICAL_LIST));

        // Resumes the load chain where it stopped: with no accounts it fetches everything, with
        // accounts but no favourites only the favourites, and with both it just rebuilds the rows.
        if (mAccounts == null) {
            loadAccounts(false);
        } else if (mFavorites == null) {
            loadFavouriteAccounts();
        } else {
            onAccountsLoaded();
        }
        // Registered here and removed in onDestroy, so service events reach only a widget that is
        // still alive.
        AccountService.registerOnAccountResetListener(this);
        AccountService.registerOnFavoritesChangedListener(this);
        // The overview result arrives in onOverViewLoaded, which sets the enrol badge and menu
        // item.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(DATA_ACCOUNTS, mAccounts);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountService.unregisterOnAccountResetListener(this);
        AccountService.unregisterOnFavoritesChangedListener(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Reacts only to an OK result from the favourites picker; in full screen it returns to the
        // compact layout, where the newly chosen favourites are shown.
        if (requestCode == FavoriteAccountsActivity.REQUEST_CODE_FAVORITE_ACCOUNTS && resultCode == Activity.RESULT_OK) {
            if (getLayoutState() == LAYOUT_STATE_FULL_SCREEN) {
                widgetScreen();
                // Resets the toggle label to match the compact layout, as the footer menu handler
                // does when it switches back.
                getWidgetToolbar().getMenu().findItem(R.id.action_full_screen).setTitle(R.string.app_showAll_action);
            }
        }
    }

    /**
     * Rebuilds the whole list from the cached accounts and favourites for the current layout; it
     * fetches nothing itself, except the shared-agreement request in full screen.
     */
    private void onAccountsLoaded() {
        // With no accounts, only the empty view shows, the toolbar is hidden and the footer
        // actions keep their current enabled state.
        if (mAccounts == null || mAccounts.size() < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            hideToolBar();
        } else {
            if (mState.showToolbar()) {
                showToolBar();
            } else {
                hideToolBar();
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mMenuItemFullscreen.setEnabled(true);
            mMenuItemFavorites.setEnabled(true);

            // Reads the State from the provider again for building rows, while toolbar and drag
            // decisions use mState.
            State State = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
            List<AccountListItem> accountListItems = new ArrayList<>();
            int accountListSize = 0;
            switch (getLayoutState()) {
                case LAYOUT_STATE_WIDGET:
                    // Favourites exist: every favourite account is shown in mAccounts order with
                    // no row cap; for example, five accounts with two favourites give two rows.
                    if (mFavorites != null && mFavorites.getAccounts().size() > 0) {
                        for (AccountImpl account : mAccounts) {
                            if (mFavorites.isFavorite(account)) {
                                accountListItems.add(State.getAccountListItem(getContext(), account));
                            }
                        }
                    } else {
                        // No favourites: takes accounts in order until three rows are built; with
                        // five accounts, rows 0, 1 and 2 are added and the loop breaks when the
                        // count reaches 3.
                        for (AccountImpl account : mAccounts) {
                            if (accountListSize >= ACCOUNT_LIST_SIZE_STATE_WIDGET) {
                                break;
                            }
                            accountListItems.add(State.getAccountListItem(getContext(), account));
                            accountListSize++;
                        }
                    }
                    // Compact mode wraps its rows, while full screen (the case below) fills the
                    // parent.
                    mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mListItemTwoRowsRecyclerAdapter = new DragableAccountListAdapter(accountListItems, this);
                    mRecyclerView.setAdapter(mListItemTwoRowsRecyclerAdapter);
                    break;
                case LAYOUT_STATE_FULL_SCREEN:
                    // Full screen always lists every account, whatever the favourites.
                    for (AccountImpl account : mAccounts) {
                        accountListItems.add(State.getAccountListItem(getContext(), account));
                    }

                    final AccountConfiguration accountConfigurationProvider = AccountConfigurationProvider.getInstance();
                    // The loader row is appended last so the shared-agreement results can be added
                    // after the own accounts.
                    if (accountConfigurationProvider.isSharedAgreementsAccount()) {
                        accountListItems.add(AccountListItem.getLoaderType());
                    }
                    // Full screen fills the parent height, while the compact case wraps its rows.
                    mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mListItemTwoRowsRecyclerAdapter = new DragableAccountListAdapter(accountListItems, this);
                    mRecyclerView.setAdapter(mListItemTwoRowsRecyclerAdapter);
                    // The request starts only after the new adapter is attached, because
                    // loadSharedAgreementAccounts calls that adapter straight away.
                    if (accountConfigurationProvider.isSharedAgreementsAccount()) {
                        loadSharedAgreementAccounts();
                    }
                    break;
            }
        }
    }

    /**
     * Builds a selector of every credit account to act as drop targets for a drag that starts on
     * the given debit account.
     */
    private void openAccountPicker(AccountImpl account) {
        State State = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        AccountImpl[] creditAccounts = mAccounts.getCreditAccounts();
        List<AccountListItem> accountListItems = new ArrayList<>();
        for (AccountImpl accountImpl : creditAccounts) {
            accountListItems.add(State.getAccountListItem(getContext(), accountImpl));
        }

        // Uses the plain adapter, so rows inside the picker get no long-press drag of their own.
        AccountListRecyclerAdapter adapter = new AccountListRecyclerAdapter(accountListItems, this);
        openSelector(adapter, new DropzoneDropListener() {
            @Override
            public void onDrop(Object entry) {
                // Drops of anything other than an account row are ignored; otherwise the dragged
                // debit account and the dropped credit account form the quick transfer intent.
                if (entry instanceof AccountListItem) {
                    AccountImpl creditAccount = ((AccountListItem) entry).domainModel;
                    Intent intent = AccountConfigurationProvider.getInstance().getQuickTransferIntent(getContext(), account, creditAccount);
                    startActivity(intent);
                }
            }
        }, R.string.selectAccount_title);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The enrollable-account count feeds the badge, and the enrol action is shown only when
        // that count is above zero.
        onCounterBatchChanged(overview.getEnrollableAccountsCount());
        getWidgetToolbar().getMenu().findItem(R.id.action_enroll_accounts).setVisible(overview.getEnrollableAccountsCount() > 0);
    }

    @Override
    protected void onFullScreenLayout() {
        // Switching layout reuses the cached data, so no network call is made.
        onAccountsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onAccountsLoaded();
    }

    /**
     * Fetches the accounts and then, through done(), the favourites; clearCache true is passed to
     * the service to bypass cached data, as onRefresh does.
     */
    private void loadAccounts(final boolean clearCache) {
        // A second request is skipped while one is running, so repeated reset or refresh events do
        // not stack up.
        if (isRunning()) {
            return;
        }
        running();

        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(AccountListWidget.this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry button repeats the request with the same clearCache choice as
                        // the failed one.
                        loadAccounts(clearCache);
                    }
                }) {
            @Override
            public void success(AccountsResponse accountsResponse) {
                mAccounts = accountsResponse;
            }

            @Override
            public void done() {
                // The widget's done() runs before loadFavouriteAccounts, which returns early while
                // isRunning() reports true.
                super.done();
                AccountListWidget.this.done();
                loadFavouriteAccounts();
            }
        }, clearCache);
    }

    /**
     * Flattens the groups into rows: each group gives a divider with its label followed by its
     * accounts, so groups of two and one accounts give five rows in the order divider, account,
     * account, divider, account.
     */
    private void onAgreementAccountsLoaded() {
        final List<AccountListItem> sharedItems = new ArrayList<>();
        for (SharedAgreementGroup sharedAgreementGroup : mSharedAgreementGroups.getSharedAgreementGroupList()) {
            sharedItems.add(AccountListItem.getDividerType(sharedAgreementGroup.getLabel()));
            for (SharedAgreementAccount account : sharedAgreementGroup.getAccountModelList()) {
                sharedItems.add(mState.getAccountListItem(this.getContext(), account));
            }
        }

        // Adds the shared rows to the adapter that showed the loader row.
        mListItemTwoRowsRecyclerAdapter.addAgreementAccount(sharedItems);
        int position = mListItemTwoRowsRecyclerAdapter.getItemCount() - 1;
        mRecyclerView.scrollToPosition(position);
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Loads accounts shared through other agreements into the current full-screen adapter.
     */
    private void loadSharedAgreementAccounts() {
        if (isRunning()) {
            return;
        }
        running(false);

        // Puts the adapter into its loading state before the request so the loader row is shown
        // while waiting.
        mListItemTwoRowsRecyclerAdapter.loadAgreementAccounts();
        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(SharedAgreementGroups sharedAgreementGroups) {
                mSharedAgreementGroups = sharedAgreementGroups;
                onAgreementAccountsLoaded();
            }

            @Override
            public void error(NetworkError error, SharedAgreementGroups t) {
                super.error(error, t);
                // On failure the adapter shows an error row; onRetry calls this method again.
                mListItemTwoRowsRecyclerAdapter.addAgreementAccountError();
            }

            @Override
            public void done() {
                super.done();
                // Releases the widget's running state once the shared request has finished.
                AccountListWidget.this.done();
            }
        });
    }

    /**
     * Fetches the favourites of the preferred agreement and always ends by rebuilding the list in
     * done(), with or without new favourites.
     */
    void loadFavouriteAccounts() {
        if (isRunning()) {
            return;
        }
        running();

        String entityKey = AccountConfigurationProvider.getInstance().getPreferredAgreementEntityKey();
        AccountService.getMobileFavoriteAccounts(entityKey, new AbstractResponseListener<MobileFavoriteAccountsResponse>(this) {
            @Override
            public void success(MobileFavoriteAccountsResponse mobileFavAccResp) {
                // Only a successful response replaces mFavorites; the previous value stays
                // otherwise.
                mFavorites = mobileFavAccResp.getMobileFavorites();
            }

            @Override
            public void done() {
                super.done();
                AccountListWidget.this.done();
                onAccountsLoaded();
            }
        });
    }


    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    /**
     * The title resource comes from the State, so a credit-card State shows its own title.
     */
    private int getTitleResourceId() {
        return mState.getAccountsTitle();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.account_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toggles between compact and full-screen layouts and swaps the label to name the
                // other layout.
                if (item.getItemId() == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        item.setTitle(R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        item.setTitle(R.string.app_showAll_action);
                    }
                } else if (item.getItemId() == R.id.action_select_accounts) {
                    // Assumes mAccounts is non-null. The picker result comes back through
                    // onActivityResult with REQUEST_CODE_FAVORITE_ACCOUNTS.
                    startActivityForResult(FavoriteAccountsActivity.REQUEST_CODE_FAVORITE_ACCOUNTS,
                            FavoriteAccountsActivity.getLauncherIntent(getContext(), mAccounts.getAccounts()));
                } else if (item.getItemId() == R.id.action_enroll_accounts) {
                    // Opens account enrolment, the action shown only when the overview reports
                    // enrollable accounts.
                    startActivity(EnrollAccountsActivity.getLauncherIntent(getContext()));
                }
                return false;
            }
        };
    }

    @Override
    public void onRetry() {
        // Retry after a failed shared-agreement request reruns only that request.
        loadSharedAgreementAccounts();
    }

    @Override
    public void onAccountSelected(AccountImpl account, int position) {
        // The row position is passed on together with the account to build the movements screen.
        startActivity(AccountConfigurationProvider.getInstance().getAccountMovementIntent(getContext(), account, position));
    }

    @Override
    public void accountReset() {
        // This may be called from a background thread, so we'll wrap it into a runnable and put it into the message queue
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reloads accounts without clearing the cache and refreshes the overview, whose
                // enrollable count may have changed.
                AccountListWidget.this.loadAccounts(false);
                AccountListWidget.this.loadOverView();
            }
        });
    }

    @Override
    public void favoritesChanged() {
        // This may be called from a background thread, so we'll wrap it into a runnable and put it into the message queue
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reloading the accounts also refetches the favourites through the load chain,
                // which rebuilds the list.
                AccountListWidget.this.loadAccounts(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A user refresh clears the cache, unlike the event-driven reloads.
        loadAccounts(true);
    }

    /**
     * Adds drag-to-transfer to rows whose account is a debit account when the State allows it.
     */
    private class DragableAccountListAdapter extends AccountListRecyclerAdapter {
        public DragableAccountListAdapter(List<AccountListItem> accountListItems, Callback callback) {
            super(accountListItems, callback);
        }

        @Override
        public void onBindViewHolder(ListItemTwoRowsViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // Divider and loader rows can have no account, so the null check keeps them from
            // getting a drag.
            final AccountImpl accountImpl = getAccountListItem(position).domainModel;
            if (accountImpl != null && accountImpl.isDebetAccount() && mState.isDragNDropTransferEnabled()) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Opens the credit-account picker first so its drop zones are shown, then
                        // starts the system drag from this row.
                        openAccountPicker(accountImpl);

                        // Put the background drawable into the enabled state while the view is dragged
                        Drawable selectedBackground = v.getBackground();
                        if (selectedBackground != null) {
                            selectedBackground.setState(new int[]{android.R.attr.state_enabled});
                        }

                        // Create Data object
                        Intent intent = new Intent();
                        intent.putExtra("data", "some data");

                        // Create Description object
                        ClipDescription description = new ClipDescription("label",
                                new String[]{"mimetype"});

                        // Create ClipData object
                        ClipData.Item item = new ClipData.Item(intent);
                        ClipData data = new ClipData(description, item);

                        // Create drag shadow builder
                        SdcDragShadowBuilder shadowBuilder = SdcDragShadowBuilder.getInstance(v);

                        // Initiate native drag-and-drop handling
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            v.startDragAndDrop(data, shadowBuilder, null, 0);
                        } else {
                            // noinspection deprecation
                            v.startDrag(data, shadowBuilder, null, 0);
                        }

                        // Returning true consumes the long click.
                        return true;
                    }
                });
            } else {
                // View holders are recycled, so a row that once held a debit account must lose its
                // drag listener when rebound to another item.
                holder.itemView.setOnLongClickListener(null);
            }
        }
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfiguration) {
        // The widget is offered whatever the service configuration.
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<>();
        widgetActions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.getEnrollableAccountsCount();
            }

            @Override
            public Intent getAction() {
                return AccountListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });
        return widgetActions;
    }

    private void showIntro() {
        // Wait a bit before showing the introduction
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context instanceof Activity && getWidgetToolbar() != null && mAccounts != null) {
                    final Activity activity = (Activity) context;
                    TapTargetSequence sequence = new TapTargetSequence(activity)
                            .targets(
                                    TapTarget.forView(getTabTitleView(),
                                            getResources().getString(R.string.highlight_newfeature_favourites_title_step1),
                                            getResources().getString(R.string.highlight_newfeature_favourites_body_step1))
                                            .targetRadius(80)
                                            .outerCircleAlpha(0.9f)
                                            .textColor(R.color.colorComplementaryPrimary)
                                            .descriptionTextAlpha(1f),
                                    TapTarget.forToolbarMenuItem(getWidgetToolbar(), R.id.action_select_accounts,
                                            getResources().getString(R.string.highlight_newfeature_favourites_title_step2),
                                            getResources().getString(R.string.highlight_newfeature_favourites_body_step2))
                                            .outerCircleAlpha(0.9f)
                                            .textColor(R.color.colorComplementaryPrimary)
                                            .descriptionTextAlpha(1f))
                            .listener(new TapTargetSequence.Listener() {
                                @Override
                                public void onSequenceFinish() {
                                    // Finishing the walkthrough opens the favourites picker.
                                    startActivityForResult(FavoriteAccountsActivity.REQUEST_CODE_FAVORITE_ACCOUNTS,
                                            FavoriteAccountsActivity.getLauncherIntent(getContext(), mAccounts.getAccounts()));
                                }

                                @Override
                                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                                    if (targetClicked) {
                                        AccountListWidget.this.scrollToView(AccountListWidget.this.getWidgetView());
                                    }
                                }

                                @Override
                                public void onSequenceCanceled(TapTarget lastTarget) {
                                    setFeatureIntroductionShown();
                                }
                            });
                    sequence.start();
                }
            }
        }, 3500);
    }

    private void setFeatureIntroductionShown() {
    }


    /**
     * Strategy that decides how rows look, the title, the drag flag and whether the toolbar shows;
     * the chosen one comes from AccountConfigurationProvider.
     */
    public interface State {
        /**
         * Builds the two-row list entry for one account.
         */
        AccountListItem getAccountListItem(Context context, AccountImpl domainModel);

        /**
         * Builds a summary entry from an account and two caller-supplied labels.
         */
        AccountListItem getAccountAccountSummary(Context context, AccountImpl account, String summaryLabel, String accountDetailsLabel);

        /**
         * @return Title resource id for accounts list
         */
        int getAccountsTitle();

        /**
         * Sets if Drag'n'Drop transfer ability is enabled for accounts list, enabled by default.
         *
         * @return flag if drag and drop transfer is enabled
         */
        boolean isDragNDropTransferEnabled();

        /**
         * Sets if header for accounts list should be shown or not.
         *
         * @return flag if toolbar has to be shown
         */
        boolean showToolbar();
    }

    /**
     * Shows the balance as the main amount, with an optional available-amount line.
     */
    public static class DefaultState implements State {

        @Override
        public AccountListItem getAccountListItem(Context context, AccountImpl account) {
            final StyledText titleLabel = new StyledText(account.getName()).makeBold();

            final CharSequence amount = StyledText.getAmountInstance(context, account.getAmount(), true).makeBold();
            // The description strings pair each value with its label, read as one phrase.
            final String amountDescription = context.getResources().getString(R.string.transactionDetails_amount_label) + " " +
                    amount.toString();

            final StyledText extraLabel = new StyledText(account.getLocalizedAccountId());

            final String extraDescription = context.getResources().getString(R.string.transactionDetails_account_label) + " " +
                    account.getLocalizedAccountId();

            final CharSequence extraLabelTextView;
            // The extra line's colour follows the sign of the available amount: for example, -250
            // gives -1, while zero or more gives 1.
            if (account.isShowAvailableAmount()) {
                final Integer numberType = account.getAvailableAmount().getValue() < 0 ? -1 : 1;
                final String amountText = MobilebankConfiguration.getInstance().formatAmount(account.getAvailableAmount(), true);
                final String balanceText = MobilebankApplication.getMobilbankApplication().getString(R.string.accounts_available_label_android, amountText);
                extraLabelTextView = new StyledText(balanceText).setColor(StyledText.getColorForNumber(context, numberType));
            } else {
                // When the available amount is hidden, the extra line is an empty string rather
                // than null.
                extraLabelTextView = "";
            }
            return new AccountListItem(titleLabel, null, amount, amountDescription, extraLabel, extraDescription, extraLabelTextView, null, account);
        }

        @Override
        public AccountListItem getAccountAccountSummary(Context context, AccountImpl account, String summaryLabel, String accountDetailsLabel) {
            // summaryLabel becomes the bold title, and accountDetailsLabel with the available
            // amount is added only when the account shows it.
            final StyledText accountId = new StyledText(summaryLabel).makeBold();
            final StyledText amount = StyledText.getAmountInstance(context, account.getAmount(), true).makeBold();
            StyledText availableAmountTextView = null;
            StyledText availableAmountLabelView = null;
            if (account.isShowAvailableAmount()) {
                availableAmountTextView = new StyledText(accountDetailsLabel);
                availableAmountLabelView = StyledText.getAmountInstance(context, account.getAvailableAmount(), true);
            }
            return new AccountListItem(accountId, amount, availableAmountTextView, availableAmountLabelView, account);
        }

        @Override
        public int getAccountsTitle() {
            return R.string.accounts_title;
        }

        @Override
        public boolean isDragNDropTransferEnabled() {
            return true;
        }

        @Override
        public boolean showToolbar() {
            return true;
        }
    }

    /**
     * Picks the main amount by account type: loans show their balance, and all other accounts show
     * their available amount.
     */
    public static class NOState implements State {

        @Override
        public AccountListItem getAccountListItem(Context context, AccountImpl account) {
            final StyledText title = new StyledText(account.getName()).makeBold();

            final StyledText amount;
            final String amountLabel;
            final CharSequence extraTextView;
            if (account.isLoan()) {
                amount = StyledText.getAmountInstance(context, account.getAmount(), true).makeBold();
                amountLabel = context.getResources().getString(R.string.transactionDetails_amount_label) + " " +
                        amount.toString();
                // For a loan, the secondary line is the available amount coloured by its sign, or
                // just the currency when that amount is hidden.
                if (account.isShowAvailableAmount()) {
                    final Integer numberType = account.getAvailableAmount().getValue() < 0 ? -1 : 1;
                    final String amountText = MobilebankConfiguration.getInstance().formatAmount(account.getAvailableAmount(), true);
                    final String balanceText = MobilebankApplication.getMobilbankApplication().getString(R.string.account_available_label, amountText);
                    extraTextView = new StyledText(balanceText).setColor(StyledText.getColorForNumber(context, numberType));
                } else {
                    extraTextView = MobilebankConfiguration.getInstance().formatAmountCurrency(account.getCurrency());
                }
            } else {
                // For a non-loan the roles swap: available amount as the main value and balance as
                // the optional secondary line, so available 1,000 with balance 800 shows 1,000 in
                // bold and 800 below.
                amount = StyledText.getAmountInstance(context, account.getAvailableAmount(), true).makeBold();
                amountLabel = context.getResources().getString(R.string.account_available_label) + " " + amount.toString();
                if (account.isShowAvailableAmount()) {
                    final Integer numberType = account.getAmount().getValue() < 0 ? -1 : 1;
                    final String amountText = MobilebankConfiguration.getInstance().formatAmount(account.getAmount(), true);
                    final String balanceText = MobilebankApplication.getMobilbankApplication().getString(R.string.accounts_balance_label_android, amountText);
                    extraTextView = new StyledText(balanceText).setColor(StyledText.getColorForNumber(context, numberType));
                } else {
                    extraTextView = MobilebankConfiguration.getInstance().formatAmountCurrency(account.getCurrency());
                }
            }

            final StyledText extraLabel = new StyledText(account.getLocalizedAccountId());

            final String labelDescription = context.getResources().getString(R.string.transactionDetails_account_label) + " " +
                    account.getLocalizedAccountId();

            return new AccountListItem(title, null, amount, amountLabel, extraLabel, labelDescription,
                    extraTextView, null, account);
        }

        @Override
        public AccountListItem getAccountAccountSummary(Context context, AccountImpl account, String summaryLabel, String accountDetailsLabel) {
            // Unlike DefaultState, this summary always includes both figures: accountDetailsLabel
            // as title with the available amount, and summaryLabel with the balance.
            final StyledText accountId = new StyledText(accountDetailsLabel).makeBold();
            final StyledText availableAmountTextView = StyledText.getAmountInstance(context, account.getAvailableAmount(), true).makeBold();
            final StyledText amount = new StyledText(summaryLabel);
            final StyledText availableAmountLabelView = StyledText.getAmountInstance(context, account.getAmount(), true);
            return new AccountListItem(accountId, availableAmountTextView, amount, availableAmountLabelView, account);
        }

        @Override
        public int getAccountsTitle() {
            return R.string.accounts_title;
        }

        @Override
        public boolean isDragNDropTransferEnabled() {
            return true;
        }

        @Override
        public boolean showToolbar() {
            return true;
        }
    }

    /**
     * Same rows as NOState, but with the credit-card title, no drag-to-transfer and no toolbar.
     */
    public static class EikaCreditState extends NOState {
        @Override
        public int getAccountsTitle() {
            return R.string.accounts_creditcard_title;
        }

        @Override
        public boolean isDragNDropTransferEnabled() {
            return false;
        }

        @Override
        public boolean showToolbar() {
            return false;
        }
    }
}
