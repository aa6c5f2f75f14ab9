package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.NetworkError;

import java.util.ArrayList;

/**
 * A worker used to fetch accounts for the logged on user
 */
public class AccountMovementWorker extends AbstractWorker<AccountMovementWorker.Callback> {

    private final static String TAG = AccountMovementWorker.class.getSimpleName() + "_TAG";

    /**
     * A callback interface used to continue the work once an account worker has been initialized.
     */
    interface Callback {

        /**
         * Called when the work is done.
         */
        void done();

        /**
         * Is called once the worker has been initialized and is ready to perform work.
         */
        void onWorkerReady();

        /**
         * Set the the list of accounts.
         */
        void setAccounts(AccountImpl[] accounts);

        /**
         * Indicates that the account cache was cleared.
         */
        void onAccountCacheCleared();
    }

    // Used to notify the callback only once that the worker is ready
    boolean first = true;

    /**
     * Factory method called to instantiate a worker.
     * @return an initialized worker.
     */
    static AccountMovementWorker newInstance() {

        return new AccountMovementWorker();
    }

    /**
     * Notifies the callback the first time that the worker is ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onWorkerReady fires at most once per worker instance, even if onActivityCreated runs
        // again. If no callback is attached on that first call, readiness is never signalled.
        if (first) {
            first = false;
            if (hasCallback())
                getCallback().onWorkerReady();
        }
    }


    /**
     * Starts an async operation to get the accounts used to fill the account list.
     *
     * @param selectedAccountIndex the index of the selected shared agreement group, or negative for all accounts
     */
    protected void getAccounts(final int selectedAccountIndex)
    {
        // Only one fetch runs at a time. A request made while one is running is dropped, not
        // queued.
        if (isRunning()) return;

        // Marked running before the async call. Every fetch path clears this with stopped() in
        // done().
        running();

        // Negative means all accounts. Otherwise the value is a position in the shared agreement
        // group list.
        if (selectedAccountIndex < 0) {
            getAccounts();
        } else {
            getSharedAgreementAccounts(selectedAccountIndex);
        }
    }

    /**
     * Starts an async operation to get all accounts used to fill the account list.
     */
    private void getAccounts() {
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse accountResponse) {

                // With a null response, setAccounts receives null on this path, unlike the shared
                // agreement path.
                AccountImpl[] accounts = null;
                if (accountResponse != null) {
                    accounts =  accountResponse.getAccounts();
                }

                if (hasCallback())
                {
                    getCallback().setAccounts(accounts);
                }
            }

            @Override
            public void done() {
                stopped();
                if (hasCallback())
                {
                    getCallback().done();
                }
            }
        });
    }

    /**
     * Starts an async operation to get a specific shared account group
     * @param selectedAccountIndex the index of the selected group
     */
    private void getSharedAgreementAccounts(final int selectedAccountIndex) {

        // The only caller passes non-negative indices. This branch clears running and reports an
        // empty list for any other direct use.
        if (selectedAccountIndex <0 )
        {
            stopped();
            if (hasCallback())
            {
                getCallback().setAccounts(new SharedAgreementAccount[0]);
            }
            return;
        }

            AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this)
            {
                @Override
                public void success(SharedAgreementGroups sharedAgreementGroup)
                {
                    SharedAgreementAccount[] accounts = null;
                    if (sharedAgreementGroup == null) {
                        accounts = new SharedAgreementAccount[0];
                    } else {
                        // selectedAccountIndex must be a valid position in the returned group
                        // list.
                        accounts = sharedAgreementGroup.getSharedAgreementGroupList()[selectedAccountIndex].getAccountModelList();
                    }

                    // Null is normalised to an empty array, so the callback never gets null from
                    // this path.
                    if (accounts == null) {
                        accounts = new SharedAgreementAccount[0];
                    }

                    if (hasCallback())
                    {
                        getCallback().setAccounts(accounts);
                    }
                }

                @Override
                public void done() {
                    // Stopped before the callback runs, so done() can start a new fetch without
                    // being rejected by isRunning.
                    stopped();
                    if (hasCallback())
                    {
                        getCallback().done();
                    }
                }
        });
    }


    /**
     * Clears the accounts from the cache
     */
    protected void clearAccountCache()
    {
        // Invalidates every cached entry whose key starts with "accounts".
        final ArrayList<String> prefixList = new ArrayList<String>();
        prefixList.add("accounts");

        CoreService.invalidateCache(new AbstractResponseListener<Void>(this) {
            @Override
            public void error(NetworkError error, Void responseData) {
                Log.e(TAG, "Error invalidating cache");
            }

            @Override
            public void success(Void aVoid) {
                // Do nothing
            }

            @Override
            public void done(){
                // error only logs, so the callback is told the cache was cleared from done either
                // way.
                if (hasCallback())
                {
                    getCallback().onAccountCacheCleared();
                }
            }
        }, prefixList);
    }
}
