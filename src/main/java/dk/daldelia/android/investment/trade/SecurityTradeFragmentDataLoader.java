/*
 * Loads the data a security trade screen needs by firing several service requests, each with a
 * listener that hands its result to one SecurityTradeFragmentDataLoaderListener. createLoader
 * builds the loader and starts the requests, with custodies and security details optional. The
 * inner AbstractTradeResponseListener records each request in mTasks from its preExecute hook and
 * removes it in done. The first request recorded while the set is empty triggers onPreExecute, and
 * onDone fires whenever the set becomes empty again. Errors are forwarded to onError, and
 * isRunning reports whether any request is still recorded.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.currency.service.CurrencyService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.SecurityDetailsService;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;

import java.util.HashSet;
import java.util.Set;

public class SecurityTradeFragmentDataLoader {

    private final ActivityProvider mActivityProvider;
    private final SecurityTradeFragmentDataLoaderListener mSecurityTradeFragmentDataLoaderListener;
    private final SecurityModel mSecurity;

    /**
     * Holds the response listeners between their preExecute and done hooks; whether it is empty
     * drives onPreExecute, onDone and isRunning.
     */
    private final Set<Object> mTasks = new HashSet<>();


    private SecurityTradeFragmentDataLoader(SecurityModel security, ActivityProvider activityProvider, SecurityTradeFragmentDataLoaderListener listener) {
        mSecurityTradeFragmentDataLoaderListener = listener;
        mActivityProvider = activityProvider;
        mSecurity = security;
    }

    /**
     * Accounts, currencies and extra details are always requested, while the two flags only gate
     * custodies and security details. Requests start in this order: custodies, details, accounts,
     * currencies, extra details.
     */
    static SecurityTradeFragmentDataLoader createLoader(SecurityModel security, ActivityProvider activityProvider, SecurityTradeFragmentDataLoaderListener listener, boolean loadSecurityDetails, boolean loadCustodies) {
        SecurityTradeFragmentDataLoader loader = new SecurityTradeFragmentDataLoader(security, activityProvider, listener);
        if (loadCustodies) {
            loader.loadCustodies();
        }
        if (loadSecurityDetails) {
            loader.loadSecurityDetails();
        }
        loader.loadAccounts();
        loader.getCurrencies();
        loader.loadSecurityExtraDetails();
        return loader;
    }

    /**
     * Public, unlike the other loaders, so a caller can request the extra details again after
     * creation; the result goes through the same task tracking.
     */
    public void loadSecurityExtraDetails() {
        SecurityDetailsService.getExtraDetails(new AbstractTradeResponseListener<SecurityExtraDetails>(mActivityProvider) {
            @Override
            public void success(SecurityExtraDetails securityExtraDetails) {
                mSecurityTradeFragmentDataLoaderListener.onSecurityExtraDetailsLoaded(securityExtraDetails);
            }
        }, mSecurity, true);
    }

    private void loadSecurityDetails() {
        SecurityDetailsService.getDetails(new AbstractTradeResponseListener<SecurityDetailsModel>(mActivityProvider) {
            @Override
            public void success(SecurityDetailsModel securityDetails) {
                mSecurityTradeFragmentDataLoaderListener.onSecurityDetailsLoaded(securityDetails);
            }
        }, mSecurity, false);
    }

    /**
     * The activity comes from the provider at call time, so the provider must already have one
     * when createLoader runs.
     */
    private void getCurrencies() {
        CurrencyService.getCurrencies(false, new AbstractTradeResponseListener<Currency[]>(mActivityProvider) {
            @Override
            public void success(Currency[] currencies) {
                mSecurityTradeFragmentDataLoaderListener.onCurrenciesLoaded(currencies);
            }
        }, 24, mActivityProvider.getTaskActivity());
    }

    private void loadAccounts() {
        CustodyService.getAccounts(new AbstractTradeResponseListener<AccountsResponse>(mActivityProvider) {

            @Override
            public void success(AccountsResponse accountsResponse) {
                mSecurityTradeFragmentDataLoaderListener.onAccountsLoaded(accountsResponse);
            }
        });
    }

    private void loadCustodies() {
        CustodyService.getCustodies(new AbstractTradeResponseListener<CustodyModel[]>(mActivityProvider) {
            @Override
            public void success(CustodyModel[] custodies) {
                mSecurityTradeFragmentDataLoaderListener.onCustodiesLoaded(custodies);
            }
        });
    }

    /**
     * Called after each request finishes, so onDone fires every time the outstanding set drains to
     * empty.
     */
    private void checkDone() {
        if (mTasks.isEmpty()) {
            mSecurityTradeFragmentDataLoaderListener.onDone();
        }
    }

    public boolean isRunning() {
        return !mTasks.isEmpty();
    }

    interface SecurityTradeFragmentDataLoaderListener {
        void onPreExecute();
        void onError();
        void onSecurityDetailsLoaded(SecurityDetailsModel result);
        void onCurrenciesLoaded(Currency[] currencies);
        void onAccountsLoaded(AccountsResponse result);
        void onSecurityExtraDetailsLoaded(SecurityExtraDetails result);
        void onCustodiesLoaded(CustodyModel[] custodies);
        void onDone();
    }

    /**
     * A non-static inner class, so each instance can reach the enclosing loader's mTasks and
     * callback listener.
     */
    abstract class AbstractTradeResponseListener<T> extends AbstractResponseListener<T> {

        public AbstractTradeResponseListener(ActivityProvider activityProvider) {
            super(activityProvider);
        }

        @Override
        public void preExecute() {
            super.preExecute();
            // The check runs before the add, so onPreExecute fires only for the first request of a
            // batch and not while others are still pending.
            if (mTasks.isEmpty()) {
                mSecurityTradeFragmentDataLoaderListener.onPreExecute();
            }
            mTasks.add(this);
        }

        @Override
        public void done() {
            // This is the only place a listener leaves mTasks, so a request that never reaches
            // done keeps isRunning true and holds back onDone.
            mTasks.remove(this);
            checkDone();
        }

        @Override
        public void error(NetworkError error, T result) {
            // Reports failure to the callback but leaves mTasks untouched; tracking relies on done
            // being reached afterwards.
            super.error(error, result);
            mSecurityTradeFragmentDataLoaderListener.onError();
        }
    }
}
