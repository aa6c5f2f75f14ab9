/*
 * Shows one choose-account button once the user's accounts are available, and on tap opens a
 * selector listing those accounts. When the configuration enables shared agreement accounts, the
 * selector also gets a loader row, and agreement accounts are fetched and appended after the
 * selector opens. Accounts come from saved state or from AccountService.getAccounts, are saved
 * again with the widget state, and are reloaded on the handler whenever the service reports an
 * account reset while the user is logged in. Picking an account adds a transaction list widget for
 * it, sets the WIDGET_ADDED argument that turns off the first-time button styling, and closes the
 * selector. Loads share the base widget's running flag: a load started while another runs returns
 * at once.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListRecyclerAdapter;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Widget that shows accounts that a new transaction can be added to
 */
public class CreateTransactionListWidget extends AbstractWidget implements AccountListRecyclerAdapter.Callback,
        AccountService.OnAccountReset {
    /**
     * Saved-state key for the loaded accounts, prefixed with the class name so it cannot collide
     * with keys other classes put in the same bundle.
     */
    private static final String DATA_ACCOUNTS = CreateTransactionListWidget.class.getName() + ".DATA_ACCOUNTS";
    /**
     * Widget argument key whose presence alone marks that a transaction widget has been added; its
     * value is never read.
     */
    private static final String WIDGET_ADDED = "WIDGET_ADDED";

    private AccountsResponse mAccounts;
    private SharedAgreementGroups mSharedAgreementGroups;
    /**
     * Turns each account, normal or shared agreement, into a row for the selector.
     */
    private AccountListWidget.State mState;
    /**
     * Rebuilt on every picker opening; agreement results and agreement errors are applied to this
     * instance, so it must exist before loadSharedAgreemntAccounts runs.
     */
    private AccountListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;
    private View mButtonChooseAccount;

    public CreateTransactionListWidget(String widgetId, boolean allowedAsHome, Map<String, Object> arguments) {
        super(widgetId, allowedAsHome, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_transaction_create_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // Must be set before onAccountsLoaded can enable the button, because openAccountPicker
        // reads it.
        mState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();

        mButtonChooseAccount = findViewById(R.id.buttonChooseAccount);
        // Hidden until accounts are loaded, since openAccountPicker iterates mAccounts and a null
        // list would throw.
        mButtonChooseAccount.setVisibility(View.INVISIBLE);
        mButtonChooseAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAccountPicker();
            }
        });

        // Until an account has been picked, the WIDGET_ADDED argument is absent and the first-time
        // layout is applied.
        if (!isAddTransactionWidgetUsed()) {
            styleAddTransactionButtonFirstTimeUse();
        }

        // Restored accounts skip the network request; a null value, either from no saved state or
        // from a save made before loading finished, triggers loadAccounts.
        if (savedInstanceState != null) {
            mAccounts = (AccountsResponse) savedInstanceState.getSerializable(DATA_ACCOUNTS);
        }

        if (mAccounts == null) {
            loadAccounts();
        } else {
            onAccountsLoaded();
        }

        // Paired with the unregister in onDestroy so the service stops calling this widget once it
        // is gone.
        AccountService.registerOnAccountResetListener(this);
    }

    /**
     * Apply the styling needed the first time the user uses the add-transaction-widget.
     */
    private void styleAddTransactionButtonFirstTimeUse() {
        LinearLayout view = (LinearLayout) findViewById(R.id.layoutChooseAccount);
        // Assumes the layout's parent gives this view margin layout params; the cast fails
        // otherwise.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // getDimension returns pixels as a float, truncated here to whole pixels for the top and
        // bottom margins.
        int verticalPadding = (int) getContext().getResources().getDimension(R.dimen.createWidgetButtonVerticalPadding);
        lp.setMargins(0, verticalPadding, 0, verticalPadding);
        view.setLayoutParams(lp);

        (findViewById(R.id.labelChooseAccount)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // May store null when loading has not finished; onWidgetCreated then loads again.
        outState.putSerializable(DATA_ACCOUNTS, mAccounts);
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context) {
        return null;
    }

    @Override
    public void onDestroy() {
        AccountService.unregisterOnAccountResetListener(this);
    }

    private void onAccountsLoaded() {
        mButtonChooseAccount.setVisibility(View.VISIBLE);
    }

    private void openAccountPicker() {
        List<AccountListItem> accountListItemList = new ArrayList<>();
        // One selector row per account, in the order the response yields them.
        for (AccountImpl account : mAccounts) {
            accountListItemList.add(mState.getAccountListItem(getContext(), account));
        }

        if (AccountTransactionConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
            // Placeholder row at the end of the list, which the adapter replaces with agreement
            // rows or an error row.
            accountListItemList.add(AccountListItem.getLoaderType());
        }

        mListItemTwoRowsRecyclerAdapter = new AccountListRecyclerAdapter(accountListItemList, this);

        // The selector is shown with the normal accounts first; the agreement request starts only
        // after it is open.
        openSelector(mListItemTwoRowsRecyclerAdapter, null, R.string.selectAccount_title);

        if (AccountTransactionConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
            loadSharedAgreemntAccounts();
        }
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isCreateTransactionList();
    }

    @Override
    public void accountReset() {
        // A reset while logged out is ignored, as there is nothing to load.
        if (!isLoggedIn()) {
            return;
        }

        // Posted to mHandler so the reload runs later on the handler's thread instead of inside
        // the service's callback; mAccounts keeps its old value until the new response arrives.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                /* Reload accounts (but keep what we've got until then). */
                CreateTransactionListWidget.this.loadAccounts();
            }
        });
    }

    private boolean isAddTransactionWidgetUsed() {
        return getArgument(WIDGET_ADDED) != null;
    }

    private void transactionWidgetAdded() {
        addArgument(WIDGET_ADDED, new Boolean(true));
    }

    private void loadAccounts() {

        if (isRunning()) {
            return;
        }

        running();

        // The click listener handed to the response listener retries by calling loadAccounts
        // again.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateTransactionListWidget.this.loadAccounts();
            }
        }) {
            @Override
            public void success(AccountsResponse result) {
                // Replaces the accounts only on success; on failure the previous list stays in
                // use.
                mAccounts = result;
                onAccountsLoaded();
            }

            @Override
            public void done() {
                super.done();
                // Clears the running state whatever the outcome, so later loads are not blocked by
                // the isRunning guard.
                CreateTransactionListWidget.this.done();
            }
        });
    }

    private void onAgreementAccountsLoaded() {
        List<AccountListItem> sharedAgreementaccountListItemList = new ArrayList<>();
        // Builds a divider per group followed by that group's accounts; for example, group A with
        // two accounts and group B with one gives five rows: divider A, a1, a2, divider B, b1.
        for (SharedAgreementGroup sharedAgreementGroup : mSharedAgreementGroups.getSharedAgreementGroupList()) {
            sharedAgreementaccountListItemList.add(AccountListItem.getDividerType(sharedAgreementGroup.getLabel()));
            for (SharedAgreementAccount sharedAgreementAccount : sharedAgreementGroup.getAccountModelList()) {
                sharedAgreementaccountListItemList.add(mState.getAccountListItem(getContext(), sharedAgreementAccount));
            }
        }

        // Hands the rows to the adapter that was created in openAccountPicker.
        mListItemTwoRowsRecyclerAdapter.addAgreementAccount(sharedAgreementaccountListItemList);

    }

    private void loadSharedAgreemntAccounts() {
        if (isRunning()) {
            return;
        }

        running(false);

        // Puts the adapter into its loading state before the request is sent.
        mListItemTwoRowsRecyclerAdapter.loadAgreementAccounts();
        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(SharedAgreementGroups result) {
                mSharedAgreementGroups = result;
                onAgreementAccountsLoaded();
            }

            @Override
            public void error(NetworkError networkError, SharedAgreementGroups result) {
                super.error(networkError, result);

                // Shows an error row in the selector; its retry reaches onRetry, which calls this
                // method again.
                mListItemTwoRowsRecyclerAdapter.addAgreementAccountError();
            }

            @Override
            public void done() {
                super.done();
                CreateTransactionListWidget.this.done();
            }
        });
    }

    private void createNewAccountTransactionWidget(AccountImpl account) {
        // Add a transaction list widget for the selected account.
        addAccountTransactionListWidget(AccountTransactionListWidget.createWidgetArguments(account));
        // Mark that the widget has been added.
        transactionWidgetAdded();
        // Closes the selector only after the new widget and the WIDGET_ADDED flag are in place.
        closeSelector();
    }

    @Override
    public void onRetry() {
        // Called by the adapter's retry action after an agreement-account error.
        loadSharedAgreemntAccounts();
    }

    @Override
    public void onAccountSelected(AccountImpl account, int position) {
        // The position in the list is not needed; only the account is used.
        createNewAccountTransactionWidget(account);
    }
}
