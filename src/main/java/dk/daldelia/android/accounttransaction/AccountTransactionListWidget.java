/*
 * Shows one account's balance summary and its newest transactions (at most three) inside a
 * dashboard widget, using the account id passed in the argument map. Loading runs as a chain.
 * loadAccount fetches the accounts, and onAccountLoaded looks the id up in the AccountService
 * cache. If the account is missing and shared agreement accounts are enabled, it fetches those and
 * looks again. Once an account is found, loadAccountTransactions searches a date window and
 * onTransactionsLoaded fills the summary, list and title. Each load step returns early while the
 * base widget's running flag is set, and the reset and transaction-updated callbacks restart the
 * chain from loadAccount on the widget's Handler.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.account.model.EntityKeyMapper;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.AnimationUtils;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountTransactionListWidget extends AbstractWidget implements AccountService.OnAccountReset,
        AccountMovementUpdateService.Callback {

    /**
     * Keys of the argument map built by createWidgetArguments and read back through getArgument:
     * the account id drives every cache lookup, the name is the title and the localized number is
     * the subtitle.
     */
    public static final String ARGUMENT_ENTITY_KEY = "ARGUMENT_ENTITY_KEY";
    public static final String ARGUMENT_NAME = "ARGUMENT_NAME";
    public static final String ARGUMENT_LOCALIZED_ACCOUNT_NUMBER = "ARGUMENT_LOCALIZED_ACCOUNT_NUMBER";
    public static final String ARGUMENT_ACCOUNT_ID = "ARGUMENT_ACCOUNT_ID";

    /**
     * Prefixing the Bundle keys with the class name keeps them apart from other keys stored in the
     * same saved-state Bundle.
     */
    private static final String DATA_ACCOUNT = AccountTransactionListWidget.class.getName() + ".DATA_ACCOUNT";
    private static final String DATA_TRANSACTIONS = AccountTransactionListWidget.class.getName() + ".DATA_TRANSACTIONS";
    /**
     * With MONTH_TO_LOAD at 1 the search window spans one calendar month; TRANSACTION_COUNT caps
     * how many results are kept for the list.
     */
    private static final int MONTH_TO_LOAD = 1;
    private static final int TRANSACTION_COUNT = 3;
    private AccountImpl mAccount;
    private WidgetList mAccountTransactionsList;
    private List<Transaction> mAccountTransactions;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the widget, so runnables posted from the service callbacks run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Read from resources in onWidgetCreated before any load starts, because getToDate and
     * getFromDate both depend on it.
     */
    private int mDaysToLoadBeforeToday;

    /**
     * Returns null for a null account; otherwise the four values that the widget later reads with
     * getArgument, keyed by the ARGUMENT_ constants.
     */
    public static HashMap<String, Object> createWidgetArguments(AccountImpl account) {
        if (account == null) {
            return null;
        } else {
            final HashMap<String, Object> args = new HashMap<>();
            args.put(ARGUMENT_ENTITY_KEY, account.getEntityKey());
            args.put(ARGUMENT_NAME, account.getName());
            args.put(ARGUMENT_LOCALIZED_ACCOUNT_NUMBER, account.getLocalizedAccountId());
            args.put(ARGUMENT_ACCOUNT_ID, account.getId());
            return args;
        }
    }

    public AccountTransactionListWidget(String identifier,
                                        boolean minimal,
                                        Map<String, Object> arguments) {
        super(identifier, minimal, arguments);
    }

    /**
     * Passing false inflates the layout with the parent's layout params without attaching it; the
     * base widget decides where the view goes.
     */
    @Override
    protected View onCreateView(ViewGroup inflater, Bundle data) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_transactionlist_widget, inflater, false);
    }

    @Override
    public void onWidgetCreated(Bundle data) {
        super.onWidgetCreated(data);

        // Must be set before loadAccount, since the transaction date window is computed from this
        // value.
        mDaysToLoadBeforeToday = getResources().getInteger(R.integer.account_movements_max_days_to_load_before_today);

        setSubTitle((String) getArgument(ARGUMENT_LOCALIZED_ACCOUNT_NUMBER));
        // May be null at this point; onAccountLoaded and onSharedAgreementAccountsLoaded assign it
        // again once data is available.
        mAccount = AccountService.getAccountById(getAccountId());
        mAccountTransactionsList = (WidgetList) findViewById(R.id.accountTransactionListWidgetList);
        Menu menu = getWidgetToolbar().getMenu();
        // Both action groups stay hidden until an account has been found, because the menu
        // handlers dereference mAccount.
        menu.setGroupVisible(R.id.groupAccountActions, false);
        menu.setGroupVisible(R.id.groupShowAll, false);

        // On restore, the saved transactions are shown first. onAccountLoaded still requests fresh
        // transactions if the account is in the cache. Both listeners are registered on this
        // path as well.
        if (data != null) {
            //Restore instance state.
            Transaction[] restoredTransactions = MobilebankApplication.getArray(data.getSerializable(DATA_TRANSACTIONS), Transaction.class);
            if (restoredTransactions != null) {
                // Arrays.asList returns a fixed-size view, so the copy into an ArrayList gives a
                // list that can be resized like the one built in onTransactionsLoaded.
                mAccountTransactions = new ArrayList<>(Arrays.asList(restoredTransactions));
                onAccountLoaded();
                AccountService.registerOnAccountResetListener(this);
                AccountMovementUpdateService.registerTransactionUpdated(this);
                return;
            }
        }
        // Guarantees a non-null list, so onTransactionsLoaded can call size() even when the
        // response carries no transactions.
        if (mAccountTransactions == null) {
            mAccountTransactions = new ArrayList<>();
        }

        loadAccount();
        // Listeners registered here are removed again in onDestroy.
        AccountService.registerOnAccountResetListener(this);
        AccountMovementUpdateService.registerTransactionUpdated(this);
    }

    private String getAccountId() {
        return (String) getArgument(ARGUMENT_ACCOUNT_ID);
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        outState.putSerializable(DATA_ACCOUNT, mAccount);
        // Saved as an array, the form that onWidgetCreated reads back through
        // MobilebankApplication.getArray; a null list is stored as null.
        outState.putSerializable(DATA_TRANSACTIONS, mAccountTransactions != null ? mAccountTransactions.toArray(new Transaction[mAccountTransactions.size()]) : null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountService.unregisterOnAccountResetListener(this);
        AccountMovementUpdateService.unregisterTransactionUpdated(this);
    }

    /**
     * Keeps the first TRANSACTION_COUNT entries in response order, so five returned transactions
     * yield the first three. A null response or a null transaction list leaves the previous list
     * in place (restored or empty). Only reached through loadAccountTransactions, so mAccount is
     * non-null here.
     */
    private void onTransactionsLoaded(AccountMovements accountTransactions) {
        if (accountTransactions != null && accountTransactions.getTransactions() != null) {
            mAccountTransactions = new ArrayList<>();
            for (TransactionImpl transaction : accountTransactions.getTransactions()) {
                if (mAccountTransactions.size() < TRANSACTION_COUNT) {
                    mAccountTransactions.add(transaction);
                } else {
                    break;
                }
            }
        }
        setupAccountSummary();
        // An empty result shows the empty view and skips building the adapter.
        if (mAccountTransactions.size() == 0) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            setupTransactionList();
        }
        setupAccountTitle();
    }

    /**
     * Only acts once the container view exists; the list section is expanded or collapsed
     * according to isExpanded.
     */
    @Override
    protected void onWidgetExpand(boolean animate) {
        if (getWidgetContainerView() != null) {
            View listContainer = findViewById(R.id.transactionListSection);
            if (isExpanded()) {
                AnimationUtils.expand(listContainer);
            } else {
                AnimationUtils.collapse(listContainer);
            }
        }
    }

    /**
     * For a transaction cleared with ClearingType.Straks, the title gets the clearing label as a
     * prefix and the row shows the sign date. Any other transaction shows its plain text and
     * booking date. The amount goes top right and the running balance bottom right, both bold.
     */
    private ListItemModel<Transaction> getListModel(Transaction value) {
        String topLeftTextValue;
        String bottomLeftTextValue;
        if (value.getDayClearing() != null && value.getDayClearing() == ClearingType.Straks) {
            topLeftTextValue = getContext().getResources().getString(R.string.account_straksclearing_title) + ": " + value.getText();
            bottomLeftTextValue = MobilebankConfiguration.getInstance().formatDate(value.getSignDate());
        } else {
            topLeftTextValue = value.getText();
            bottomLeftTextValue = MobilebankConfiguration.getInstance().formatDate(value.getDate());
        }
        final Amount amount = value.getAmount();
        StyledText topLeftText = new StyledText(topLeftTextValue).makeBold();
        StyledText topRightText = StyledText.getAmountInstance(getContext(), amount).makeBold();
        StyledText bottomRightText = StyledText.getAmountInstance(getContext(), value.getBalance()).makeBold();
        return new ListItemModel<>(topLeftText,
                topRightText,
                bottomLeftTextValue,
                bottomRightText,
                value);
    }

    /**
     * The summary row comes from the configured AccountListWidget state. If that state returns no
     * item, the section is hidden. Otherwise the top row is enlarged to 20sp and each bottom view
     * is hidden when its value is null.
     */
    private void setupAccountSummary() {
        AccountListWidget.State accountListWidgetState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        View summary = findViewById(R.id.summaryContainer);
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAccount is read when the click happens, so the click uses whichever account was
                // loaded last.
                int groupId = AccountService.getGroupById(mAccount.getId());
                Intent intent = AccountMovementActivity.getLauncherIntent(getContext(), mAccount.getId(), groupId, false);
                startActivity(intent);
            }
        });
        AccountListItem accountListItem = accountListWidgetState.getAccountAccountSummary(getContext(),
                mAccount,
                getResources().getString(R.string.transactions_balance_title),
                getResources().getString(R.string.transactions_available_title));
        if (accountListItem == null) {
            summary.setVisibility(View.GONE);
        } else {
            // Increase size of actual account balance
            TextView balance = (TextView) findViewById(R.id.listItemStartTop);
            balance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextView balanceAmount = (TextView) findViewById(R.id.listItemEndTop);
            balanceAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextView availableBalance = (TextView) findViewById(R.id.listItemStartBottom);
            TextView availableAmount = (TextView) findViewById(R.id.listItemEndBottom);
            balance.setText(accountListItem.startTop);
            balanceAmount.setText(accountListItem.endTop);
            if (accountListItem.startBottom != null) {
                availableBalance.setText(accountListItem.startBottom);
            } else {
                availableBalance.setVisibility(View.GONE);
            }
            if (accountListItem.endBottom != null) {
                availableAmount.setText(accountListItem.endBottom);
            } else {
                availableAmount.setVisibility(View.GONE);
            }
            summary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also writes the loaded name back into the arguments, so getTitle returns the current account
     * name from then on.
     */
    private void setupAccountTitle() {
        TextView title = ((TextView) getWidgetHeader().findViewById(R.id.widgetTitle));
        title.setText(mAccount.getName());
        updateAccountTransactionListWidgetArgument(ARGUMENT_NAME, mAccount.getName());
    }

    /**
     * Builds one model per kept transaction, in list order, and wraps them in a two-row adapter.
     */
    private void setupTransactionList() {
        mAccountTransactionsList = (WidgetList) findViewById(R.id.accountTransactionListWidgetList);
        ListItemModel[] result = new ListItemModel[mAccountTransactions.size()];
        for (int i = 0; i < mAccountTransactions.size(); i++) {
            final ListItemModel<Transaction> listModel = getListModel(mAccountTransactions.get(i));
            result[i] = listModel;
        }
        WidgetListAdapterTwoRows widgetListAdapterTwoRows = new WidgetListAdapterTwoRows<>(getContext(), result);
        widgetListAdapterTwoRows.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<ListItemModel<Transaction>>() {
            @Override
            public void onItemSelected(View v, ListItemModel<Transaction> model) {
                Transaction[] transactions = new Transaction[]{model.domainModel};
                // The details screen receives a one-element array, so index 0 points at the tapped
                // transaction.
                Intent intent = MovementDetailsActivity.getLauncherIntent(getContext(), 0, false, false, transactions);
                startActivity(intent);
            }
        });
        mAccountTransactionsList.setWidgetListAdapter(widgetListAdapterTwoRows);
        // Applies the current expand or collapse state to the list section after the new adapter
        // is set.
        onWidgetExpand(true);
    }

    /**
     * Calendar.add with a positive count moves forward, so the end date is now plus
     * mDaysToLoadBeforeToday days; with a value of 0 it is simply now.
     */
    private Date getToDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, mDaysToLoadBeforeToday);
        return calendar.getTime();
    }

    /**
     * First removes the same day offset that getToDate added, then one month. With an offset of 3,
     * toDate is three days after now and the start date is exactly one calendar month before now.
     */
    private Date getFromDate(Date maxDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(maxDate);
        calendar.add(Calendar.DAY_OF_MONTH, -mDaysToLoadBeforeToday);
        calendar.add(Calendar.MONTH, -MONTH_TO_LOAD);
        return calendar.getTime();
    }

    /**
     * Looks the account up again in the AccountService cache. A miss either falls back to the
     * shared agreement accounts or shows the no-movements message. A hit shows the account-action
     * group only for debit accounts, shows the show-all group, and continues to the transaction
     * search.
     */
    private void onAccountLoaded() {
        mAccount = AccountService.getAccountById(getAccountId());
        if (mAccount == null) {
            if (MobilebankConfiguration.getInstance().shouldLoadSharedAgreementAccounts()) {
                loadSharedAgreementAccount();
            } else {
                setGenericMessage(R.string.account_noAccountMovment_label);
            }
        } else {
            Menu toolbar = getWidgetToolbar().getMenu();
            toolbar.setGroupVisible(R.id.groupAccountActions, mAccount.isDebetAccount());
            toolbar.setGroupVisible(R.id.groupShowAll, true);
            loadAccountTransactions();
        }
    }

    /**
     * Second cache lookup after the shared agreement accounts are fetched; a miss here ends the
     * chain with the message. The account-action group is left hidden on this path.
     */
    private void onSharedAgreementAccountsLoaded() {
        mAccount = AccountService.getAccountById(getAccountId());
        if (mAccount == null) {
            setGenericMessage(R.string.account_noAccountMovment_label);
            return;
        }
        getWidgetToolbar().getMenu().setGroupVisible(R.id.groupShowAll, true);
        loadAccountTransactions();
    }

    /**
     * Returns early if any load is running, so overlapping calls do nothing. success clears the
     * running state before continuing the chain, so the next step's isRunning check passes. The
     * doneHandled flag stops a later done() call from clearing the running state that the next
     * request has just set.
     */
    private void loadSharedAgreementAccount() {
        if (isRunning()) {
            return;
        }
        running();
        // The click listener passed to the response listener retries this same request.
        WidgetResponseListener<SharedAgreementGroups> listener = new WidgetResponseListener<SharedAgreementGroups>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSharedAgreementAccount();
            }
        }) {
            private boolean doneHandled = false;

            @Override
            public void success(SharedAgreementGroups response) {
                AccountTransactionListWidget.this.done();
                doneHandled = true;
                onSharedAgreementAccountsLoaded();
            }

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }
        };
        AccountService.getSharedAgreementAccounts(listener);

    }

    /**
     * Same pattern as loadSharedAgreementAccount: a single request at a time, the running state
     * cleared in success before onAccountLoaded, and doneHandled blocking a second done() that
     * would clear the next step's running state.
     */
    private void loadAccount() {
        if (isRunning()) {
            return;
        }
        running();
        WidgetResponseListener<AccountsResponse> listener = new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccount();
            }
        }) {
            private boolean doneHandled = false;

            @Override
            public void success(AccountsResponse response) {
                AccountTransactionListWidget.this.done();
                doneHandled = true;
                onAccountLoaded();
            }

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }
        };
        AccountService.getAccounts(listener);
    }

    /**
     * Requires a non-null mAccount, since its entity key goes into the search. The window runs
     * from getFromDate to getToDate, and success forwards the response to onTransactionsLoaded.
     */
    private void loadAccountTransactions() {
        if (isRunning()) {
            return;
        }
        running();

        Date toDate = getToDate();
        Date fromDate = getFromDate(toDate);
        Map<String, Object> entityKeyModel = EntityKeyMapper.convertToTransactionSearchEntityKey(fromDate,
                toDate,
                false,
                false,
                mAccount.getEntityKey());
        WidgetResponseListener<AccountMovements> listener = new WidgetResponseListener<AccountMovements>(AccountTransactionListWidget.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccountTransactions();
            }
        }) {
            private boolean doneHandled = false;

            @Override
            public void success(AccountMovements accountTransactions) {
                AccountTransactionListWidget.this.done();
                doneHandled = true;
                onTransactionsLoaded(accountTransactions);
            }

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }
        };
        AccountTransactionService.getAccountSearch(listener, entityKeyModel);
    }

    /**
     * Reads the name argument, which setupAccountTitle keeps in step with the loaded account.
     */
    @Override
    protected CharSequence getTitle() {
        return (String) getArgument(ARGUMENT_NAME);
    }

    /**
     * Availability follows the account-transaction-list flag of the service configuration; the
     * service check below accepts any configuration.
     */
    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isAccountTransactionList();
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
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.account_transaction_list_widget_menu;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context) {
        return null;
    }

    /**
     * The payment, transfer and show-all branches dereference mAccount, so they depend on the menu
     * groups hidden in onWidgetCreated staying hidden until an account is found. The listener
     * returns true for every item id, including ids it does not handle.
     */
    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int i = menuItem.getItemId();
                if (i == R.id.action_create_payment) {
                    Intent intent = AccountTransactionConfigurationProvider
                            .getInstance()
                            .getAccountMovementState()
                            .getGiroLauncherIntent(getContext(), mAccount.getId());
                    startActivity(intent);
                } else if (i == R.id.action_create_transfer) {
                    Intent intent = AccountTransactionConfigurationProvider
                            .getInstance()
                            .getAccountMovementState()
                            .getTransferLauncherIntent(getContext(), mAccount);
                    startActivity(intent);
                } else if (i == R.id.action_show_all) {
                    int groupId = AccountService.getGroupById(mAccount.getId());
                    Intent intent = AccountMovementActivity.getLauncherIntent(getContext(), mAccount.getId(), groupId, false);
                    startActivity(intent);
                } else if (i == R.id.action_remove_widget) {
                    removeWidget(true);

                }
                return true;
            }
        };
    }

    /**
     * Posts the reload to the Handler's thread and restarts the whole chain from the account
     * fetch. If a load is already running, loadAccount returns early and this reload does nothing.
     */
    @Override
    public void accountReset() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAccount();
            }
        });
    }

    /**
     * Same reload as accountReset, triggered when AccountMovementUpdateService reports a
     * transaction change.
     */
    @Override
    public void onTransactionUpdated() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAccount();
            }
        });
    }

    @Override
    public void onRefresh() {

    }
}
