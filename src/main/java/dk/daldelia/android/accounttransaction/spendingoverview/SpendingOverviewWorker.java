/*
 * Runs spending-overview and available-accounts requests for a screen and reports results through
 * Callback, one request at a time. Each request method returns early while another request is
 * running, marks itself running, and clears the flag in both success and done. onActivityCreated
 * tells the callback the worker is ready, so the screen can start its loads. Errors from all three
 * requests, including the accounts request, are reported through onSpendingOverviewFailed.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.EntityKey;

public class SpendingOverviewWorker extends AbstractWorker<SpendingOverviewWorker.Callback> {

    /**
     * Every callback method is called only when hasCallback is true, so results that arrive with
     * no attached callback are dropped.
     */
    public interface Callback {
        void onWorkerReady();

        void onSpendingOverviewSuccess(SpendingOverview data);

        void onAvailableAccountsSuccess(Account[] accounts);

        void onSpendingOverviewFailed();
    }

    public static SpendingOverviewWorker newInstance() {
        return new SpendingOverviewWorker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasCallback()) {
            getCallback().onWorkerReady();
        }
    }

    /**
     * Fetches the default-interval overview; the running flag is cleared before the callback, so
     * the callback can start the next request at once.
     */
    void getSpendingOverviewDefaultInterval() {
        if (isRunning()) return;
        running();
        SpendingOverviewService.getSpendingOverviewDefaultInterval(new AbstractResponseListener<SpendingOverview>(this) {
            @Override
            public void success(SpendingOverview response) {
                stopped();
                if (hasCallback()) {
                    getCallback().onSpendingOverviewSuccess(response);
                }
            }

            @Override
            public void error(NetworkError error, SpendingOverview response) {
                // The base error handling runs first, and only then is the callback told about the
                // failure.
                super.error(error, response);
                if(hasCallback()) {
                    getCallback().onSpendingOverviewFailed();
                }
            }

            @Override
            public void done() {
                stopped();
            }
        });
    }

    /**
     * Same flow as the default-interval request, but for the given period and accountKey.
     */
    void getSpendingOverviewSpecificInterval(int period, EntityKey accountKey) {
        if (isRunning()) return;
        running();
        SpendingOverviewService.getSpendingOverview(new AbstractResponseListener<SpendingOverview>(this) {
            @Override
            public void success(SpendingOverview response) {
                stopped();
                if (hasCallback()) {
                    getCallback().onSpendingOverviewSuccess(response);
                }
            }

            @Override
            public void error(NetworkError error, SpendingOverview response) {
                super.error(error, response);
                if(hasCallback()) {
                    getCallback().onSpendingOverviewFailed();
                }
            }

            @Override
            public void done() {
                stopped();
            }
        }, period, accountKey, false);
    }

    /**
     * Account results go to onAvailableAccountsSuccess as the raw array from the response.
     */
    void getAvailableAccounts() {
        if(isRunning()) return;
        running();
        // On failure the screen is told the load failed, and done() clears the running flag.
        SpendingOverviewService.getSpendingOverviewAvailableAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse response) {
                stopped();
                if(hasCallback()) {
                    getCallback().onAvailableAccountsSuccess(response.getAccounts());
                }
            }

            @Override
            public void error(NetworkError error, AccountsResponse response) {
                super.error(error, response);
                if(hasCallback()) {
                    getCallback().onSpendingOverviewFailed();
                }
            }

            @Override
            public void done() {
                stopped();
            }
        });
    }
}
