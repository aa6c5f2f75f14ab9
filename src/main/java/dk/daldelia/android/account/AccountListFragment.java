/*
 * Shows the user's accounts in a RecyclerView. When the configuration enables it, the shared
 * agreement accounts follow, grouped under dividers. Loading runs in two steps: loadAccounts
 * fetches the own accounts, onAccountsLoaded builds the rows with a trailing loader row and a
 * fresh adapter, and loadSharedAgreementAccounts then fetches the groups and replaces the loader
 * with divider and account rows. The isRunning guard lets each load start only when no task is
 * running. Account resets reload the list through mHandler, and a tap opens the configured
 * movement intent with the row's group index.
 */
package dk.daldelia.android.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.ui.RecyclerListItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AccountListFragment extends AbstractTaskFragment
        implements AccountListRecyclerAdapter.Callback, AccountService.OnAccountReset {

    public interface Callback {

        void onEnrollableAccounts();
    }

    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    private View mEmptyView;
    private Callback mListener;
    private RecyclerView mRecyclerView;
    private AccountListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;
    private AccountsResponse mAccounts;
    private SharedAgreementGroups mSharedAgreementGroups;
    private Handler mHandler = new Handler();
    private AccountListWidget.State mState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.account_list_widget, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, otherwise this cast throws
        // ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read from the global provider, so setAccountConfiguration must have run before this
        // point or getInstance returns null and this call throws NullPointerException.
        mState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        mRecyclerView = (RecyclerView) findViewById(R.id.accountListWidgetRecyclerView);
        mEmptyView = findViewById(android.R.id.empty);
        RecyclerListItemDecoration itemDecoration = new RecyclerListItemDecoration(getContext(), LinearLayout.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);

        // Pad the RecyclerView like default list view items.
        int padding = (int)(getResources().getDimension(R.dimen.padding) + getResources().getDimension(R.dimen.listview_item_padding));
        // The float sum is truncated, not rounded: dimensions of 8.0 and 4.5 pixels give 12 pixels
        // on every side.
        mRecyclerView.setPadding(padding, padding, padding, padding);

        FrameLayout layout = (FrameLayout) findViewById(R.id.accountListWidgetFrame);

        // Set the frame height to match parent programmatically.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);
        // Loading starts only after the views and state above are set, since onAccountsLoaded uses
        // mRecyclerView, mEmptyView and mState.
        loadAccounts(false);

        // Paired with the unregister call in onDestroy.
        AccountService.registerOnAccountResetListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountService.unregisterOnAccountResetListener(this);
    }

    @Override
    public void accountReset() {
        // Posting through mHandler runs the reload on the looper of the thread that created the
        // fragment, whatever thread delivers the reset.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                loadAccounts(false);
            }
        });
    }

    private void loadAccounts(boolean reload) {
        // If isRunning() reports true the call does nothing, and a reset arriving then is not
        // retried by this method.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        AccountService.getAccounts(
                new AbstractResponseListener<AccountsResponse>(this) {

                    // Set only in success, so done rebuilds the list only after a successful
                    // response.
                    private boolean accountsLoaded = false;

                    @Override
                    public void success(AccountsResponse accountsResponse) {
                        mAccounts = accountsResponse;
                        accountsLoaded = true;
                    }

                    @Override
                    public void done() {
                        super.done();
                        hideProgressIndicator();
                        // Called before onAccountsLoaded, which can start
                        // loadSharedAgreementAccounts, and that method returns early while
                        // isRunning() is true.
                        stopped();
                        if (accountsLoaded) {
                            onAccountsLoaded();
                        }
                    }

                }, reload);

    }

    private void loadSharedAgreementAccounts() {
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();

        // Puts the adapter's loader row back into its spinner state, which matters when this call
        // comes from onRetry after an error.
        mListItemTwoRowsRecyclerAdapter.loadAgreementAccounts();

        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(
                this) {

            @Override
            public void success(SharedAgreementGroups sharedAgreementGroups) {
                mSharedAgreementGroups = sharedAgreementGroups;
                onAgreementAccountsLoaded();
            }

            @Override
            public void error(NetworkError error, SharedAgreementGroups sharedAgreementGroups) {
                super.error(error, sharedAgreementGroups);
                // Switches the loader row to its retry button, whose click reaches onRetry and
                // calls this method again.
                mListItemTwoRowsRecyclerAdapter.addAgreementAccountError();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
            }

        });

    }
    private void onAccountsLoaded() {

        // A null or empty response shows only the empty view; no adapter is created, so no shared
        // agreement load starts.
        if (mAccounts == null || mAccounts.size() < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            List<AccountListItem> list = new ArrayList<AccountListItem>();
            for (AccountImpl a : mAccounts) {
                AccountListItem item = mState.getAccountListItem(getContext(), a);
                list.add(item);
            }

            // Add a loader item for shared agreement accounts if they are enabled
            if (AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
                AccountListItem loaderAccountListItem = AccountListItem.getLoaderType();
                list.add(loaderAccountListItem);
            }

            mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // A new adapter replaces any previous one, so each reload starts with the loader in
            // the loading state.
            mRecyclerView.setAdapter(mListItemTwoRowsRecyclerAdapter = new AccountListRecyclerAdapter(list, this));

            if (AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
                loadSharedAgreementAccounts();
            }
        }
    }

    private void onAgreementAccountsLoaded() {
        List<AccountListItem> list = new ArrayList<AccountListItem>();

        // Each group produces one divider row followed by its account rows. For example, group A
        // with 2 accounts and group B with 1 give divider A, two rows, divider B, one row.
        for (SharedAgreementGroup sharedAgreementGroup : mSharedAgreementGroups.getSharedAgreementGroupList()) {
            AccountListItem item = AccountListItem.getDividerType(sharedAgreementGroup.getLabel());
            list.add(item);

            for (SharedAgreementAccount sharedAgreementAccount : sharedAgreementGroup.getAccountModelList()) {
                AccountListItem accountListItem = mState.getAccountListItem(getContext(), sharedAgreementAccount);
                list.add(accountListItem);
            }
        }
        mListItemTwoRowsRecyclerAdapter.addAgreementAccount(list);

        // Scrolls to the last row and then back to the first, leaving the list showing its top
        // after the rows are added.
        int size = mListItemTwoRowsRecyclerAdapter.getItemCount() - 1;
        mRecyclerView.scrollToPosition(size);
        mRecyclerView.scrollToPosition(0);

    }


    /**
     * If there are enrollable accounts, the options menu needs to be updated.
     */
    protected void loadOverView() {

        OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {
            @Override
            public void success(Overview overview) {
                // Only a positive count notifies the activity; a count of zero leaves the menu as
                // it is.
                if (overview.getEnrollableAccountsCount() > 0) {
                    mListener.onEnrollableAccounts();
                }
            }

            @Override
            public void error(NetworkError error, Overview overview) {
                // errors are not reported to the user
            }
        });
    }


    @Override
    public void onRetry() {
        // Reached from the loader row's retry button; the guard in loadSharedAgreementAccounts
        // ignores it while a request is still running.
        loadSharedAgreementAccounts();
    }

    @Override
    public void onAccountSelected(AccountImpl inActiveAccountModel, int groupIndex) {
        AccountConfiguration accountConfiguration = AccountConfigurationProvider.getInstance();
        // groupIndex is -1 for own accounts and otherwise the zero-based shared agreement group,
        // as counted by the adapter's click handler.
        startActivity(accountConfiguration.getAccountMovementIntent(getContext(), inActiveAccountModel, groupIndex));
    }
}
