/*
 * Fetches the spending overview per interval, the accounts eligible for it, the recategorization
 * categories and per-category transactions through REST calls run as background tasks. Two static
 * caches are shared: a map from interval index to overview and a single eligible-accounts
 * response. Writes (recategorizing, saving accounts) and session events registered once in the
 * static initializer through the configured State clear them. Spending-overview loads run one
 * after another on a named serial executor, while the other requests use the plain execute.
 * Registered Callbacks hear onReset when overview data is dropped and onCategoryChanged after a
 * recategorization.
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.OnAccountOrderChanged;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider;
import dk.daldelia.android.accounttransaction.model.ReCategorizationCategory;
import dk.daldelia.android.accounttransaction.model.ReCategorizationRequest;
import dk.daldelia.android.accounttransaction.model.ReCategorizationResponse;
import dk.daldelia.android.accounttransaction.model.RequestSpendingAccount;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.model.SpendingOverviewTransactionRequest;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SpendingOverviewService {

    /**
     * Sentinel interval index meaning "let the server choose". A default request is looked up
     * under this key, but its result is stored under the index the server reports as its default
     * interval.
     */
    public static final int NON_SET_SPENDING_OVERVIEW_INTERVAL = -1;

    /**
     * Selects one shared SerialExecutor instance, so every spending-overview load queues behind
     * the previous one.
     */
    private static final String SERIAL_EXECUTOR_ID = SpendingOverviewService.class.getName() + ".SERIAL_EXECUTOR_ID";

    /**
     * Cached eligible-accounts response. Null means it was never loaded or has been reset, and the
     * next fetch then goes to the server.
     */
    private static AccountsResponse mRestSpendingOvereviewAvailableAccountsResponse;

    /**
     * Overviews keyed by interval index. The map is read and cleared from background tasks as well
     * as from event listener callbacks.
     */
    private static ConcurrentHashMap<Integer, SpendingOverview> mSpendingIntervals = new ConcurrentHashMap<Integer, SpendingOverview>();

    static {
        // Runs once when the class is first loaded, so the cache-reset listeners exist before any
        // request is served. The configuration provider decides which State (generic, or with
        // e-payment handling) is used.
        AccountTransactionConfigurationProvider.getInstance().getSpendingOverviewServiceState().registerListeners();
    }

    /**
     * Callbacks are kept by GenericListener under the Callback type. Pass the same instance to
     * unregisterCategoryChanged to stop receiving events.
     */
    public static void registerCategoryChanged(Callback callback) {
        GenericListener.registerListener(callback, Callback.class);
    }

    public static void unregisterCategoryChanged(Callback callback) {
        GenericListener.unregisterListener(callback, Callback.class);
    }

    /**
     * Drops both caches and then sends onReset to every Callback. Used when the set of accounts or
     * the agreement changes.
     */
    private static void resetAllAndNotify() {
        mSpendingIntervals.clear();
        resetAvailableAccounts();
        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onReset();
            }
        }, Callback.class);
    }

    /**
     * Like resetAllAndNotify, but the eligible-accounts cache is kept. Used for events that change
     * amounts rather than which accounts qualify.
     */
    private static void resetSpendingOverviewDataAndNotify() {
        mSpendingIntervals.clear();
        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onReset();
            }
        }, Callback.class);
    }

    /**
     * Requests the server's default interval without clearing the cache.
     */
    public static void getSpendingOverviewDefaultInterval(IResponseListener<SpendingOverview> listener) {
        getSpendingOverview(listener, NON_SET_SPENDING_OVERVIEW_INTERVAL, null, false);
    }

    public static void getSpendingOverviewDefaultInterval(IResponseListener<SpendingOverview> listener,
            boolean clearCache) {
        getSpendingOverview(listener, NON_SET_SPENDING_OVERVIEW_INTERVAL, null, clearCache);
    }

    /**
     * Loads on the serial executor and hands the result to listener. It optionally empties the
     * whole map (every interval, not only this one), returns a cached entry if present, and
     * otherwise fetches and stores. Example: with an overview cached under 3, a call with
     * intervalIndex 3 and clearCache false returns it with no network call; the same call with
     * clearCache true refetches.
     */
    public static void getSpendingOverview(IResponseListener<SpendingOverview> listener, final int intervalIndex,
            final EntityKey entityKey, final boolean clearCache) {

        new AbstractAsync<Void, SpendingOverview>(listener) {
            @Override
            protected SpendingOverview doInBackgroundImp(Void... params) throws Exception {
                Integer interval = intervalIndex;

                if (clearCache) {
                    mSpendingIntervals.clear();
                }

                // Return the cached result if present.
                if (mSpendingIntervals.get(interval) != null) {
                    return mSpendingIntervals.get(interval);
                }

                // For the sentinel, the entityKey argument is ignored and an empty key is posted
                // instead.
                if (intervalIndex == NON_SET_SPENDING_OVERVIEW_INTERVAL) {
                    return updateSpendingIntervalsCache(getSpendingOverviewDefaultInterval(), interval);
                } else {
                    return updateSpendingIntervalsCache(getSpendingOverview(entityKey), interval);
                }
            }
        }.execute(SerialExecutor.getInstance(SERIAL_EXECUTOR_ID));
    }

    /**
     * Posts entityKey as the JSON body to version 1 of the spending-overview endpoint. Exceptions
     * propagate to the calling task.
     */
    static SpendingOverview getSpendingOverview(EntityKey entityKey) throws Exception {
        return AbstractService.restApiPostJson("accounts/spendingoverview", 1, entityKey,
                SpendingOverview.class, false);
    }

    /**
     * Same endpoint with a fresh empty EntityKey, leaving the interval choice to the server.
     */
    static SpendingOverview getSpendingOverviewDefaultInterval() throws Exception {
        EntityKey entityKey = new EntityKey();

        return AbstractService.restApiPostJson("accounts/spendingoverview", 1, entityKey,
                SpendingOverview.class, false);
    }

    /**
     * A null reply is returned without being cached, so the next call tries again. Example: a
     * default request whose reply reports default index 5 is stored under 5, and a later request
     * with intervalIndex 5 is then served from the map.
     */
    private static SpendingOverview updateSpendingIntervalsCache(SpendingOverview spendingOverview, Integer intervalId) {
        if (spendingOverview == null) {
            return null;
        }

        if (intervalId == NON_SET_SPENDING_OVERVIEW_INTERVAL) {
            mSpendingIntervals.put(spendingOverview.getIndexOfDefaultInterval(), spendingOverview);
        } else {
            mSpendingIntervals.put(intervalId, spendingOverview);
        }

        return spendingOverview;
    }

    /**
     * Not cached; each call fetches again. The task wrapper is returned to the caller.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, ReCategorizationCategory[]> getReCategorizationCategories(
            IResponseListener<ReCategorizationCategory[]> listener) {
        return new AbstractAsync<Void, ReCategorizationCategory[]>(listener) {
            @Override
            protected ReCategorizationCategory[] doInBackgroundImp(Void... params) throws Exception {
                return getReCategorizationCategories();
            }
        }.execute();
    }

    /**
     * Plain GET on version 1 with no parameters.
     */
    static ReCategorizationCategory[] getReCategorizationCategories() throws Exception {
        return AbstractService.restApiGet("spending/categories", 1, null,
                ReCategorizationCategory[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Background wrapper for the recategorization below. Its String parameter type is not used by
     * the body.
     */
    public static AbstractAsync.AsyncTaskWrapper<String, ReCategorizationResponse> updateTransactionSubCategory(
        IResponseListener<ReCategorizationResponse> listener, final Object transactionEntityKey,
        final int categoryId, final int subCategoryId) {

        return new AbstractAsync<String, ReCategorizationResponse>(listener) {
            @Override
            protected ReCategorizationResponse doInBackgroundImp(String... params) throws Exception {
                return updateTransactionSubCategory(transactionEntityKey, categoryId, subCategoryId);
            }
        }.execute();
    }

    /**
     * Builds a request from the category and subcategory ids plus the transaction key, then posts
     * it. Only after the post returns is every cached overview dropped, because category totals
     * change, and Callbacks get onCategoryChanged rather than onReset. If the post throws, the
     * cache and the listeners are left untouched. The eligible-accounts cache is kept in either
     * case.
     */
    static ReCategorizationResponse updateTransactionSubCategory(Object transactionEntityKey, int categoryId,
            int subCategoryId) throws Exception {
        ReCategorizationRequest request = new ReCategorizationRequest();
        request.setSubCategoryEntityKey(categoryId, subCategoryId);
        request.setTransactionEntityKey(transactionEntityKey);

        ReCategorizationResponse response = AbstractService.restApiPostJson("accounts/transactions/category",
                1, request, ReCategorizationResponse.class, false);
        mSpendingIntervals.clear();

        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onCategoryChanged();
            }
        }, Callback.class);

        return response;
    }

    /**
     * Uncached fetch of the transactions behind one category, run on the default executor.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> getTransactions(IResponseListener<Transaction[]> listener,
            final SpendingOverviewTransactionRequest request) {

        return new AbstractAsync<Void, Transaction[]>(listener) {
            @Override
            protected Transaction[] doInBackgroundImp(Void... params) throws Exception {
                return getTransactionList(request);
            }
        }.execute();
    }

    /**
     * The body is deserialized as TransactionImpl[] and returned through the Transaction interface
     * array type.
     */
    static Transaction[] getTransactionList(SpendingOverviewTransactionRequest request) throws Exception {
        return AbstractService.restApiPostJson("accounts/spendingoverview/transactionsByCategory", 1,
                request, TransactionImpl[].class, false);
    }

    /**
     * Reuses the cached response when one is held.
     */
    public static void getSpendingOverviewAvailableAccounts(IResponseListener<AccountsResponse> listener) {
        getSpendingOverviewAvailableAccounts(listener, false);
    }

    public static void getSpendingOverviewAvailableAccounts(IResponseListener<AccountsResponse> listener,
            final boolean clearCache) {
        new AbstractAsync<Void, AccountsResponse>(listener) {
            @Override
            protected AccountsResponse doInBackgroundImp(Void... params) throws Exception {
                return getSpendingOverviewAvailableAccounts(clearCache);
            }
        }.execute();
    }

    /**
     * The clearCache flag does not skip this local cache. When a response is already held, it is
     * returned whatever the flag says; the flag is only sent to the server as a query parameter
     * when a fetch happens.
     */
    static AccountsResponse getSpendingOverviewAvailableAccounts(boolean clearCache) throws Exception {

        if (mRestSpendingOvereviewAvailableAccountsResponse != null) {
            return mRestSpendingOvereviewAvailableAccountsResponse;
        }

        // Version 2 of the accounts endpoint, filtered to eligible accounts. The response is
        // sorted in place before being returned, so cached callers see the same order.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("eligibleForSpendingOverview", "true");
        params.add("clearCache", String.valueOf(clearCache));
        mRestSpendingOvereviewAvailableAccountsResponse = AbstractService.restApiGet("accounts", 2, params,
                AccountsResponse.class, MediaType.APPLICATION_JSON);
        mRestSpendingOvereviewAvailableAccountsResponse.sortList();

        return mRestSpendingOvereviewAvailableAccountsResponse;
    }

    /**
     * Saves the chosen accounts in the background. The listener type is raw and receives the
     * StatusMessage.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> saveNewSpendingOverviewAvailableAccounts(
            final RequestSpendingAccount[] requestSpendingAccounts, IResponseListener listener) {

        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return saveNewSpendingOverviewAvailableAccounts(requestSpendingAccounts);
            }
        }.execute();
    }

    /**
     * Posts the array to version 1 of the accounts endpoint. On success, both caches are reset and
     * Callbacks get onReset, since the eligible set has changed. An exception skips the reset.
     */
    static StatusMessage saveNewSpendingOverviewAvailableAccounts(RequestSpendingAccount[] requestSpendingAccounts)
            throws Exception {

        StatusMessage statusMessage = AbstractService.restApiPostJson("accounts", 1, requestSpendingAccounts,
                StatusMessage.class, false);
        resetAllAndNotify();
        return statusMessage;
    }

    /**
     * Clears the cached list of accounts available for the spending overview.
     */
    private static void resetAvailableAccounts() {
        mRestSpendingOvereviewAvailableAccountsResponse = null;
    }

    /**
     * onReset means cached overview data was discarded and should be reloaded. onCategoryChanged
     * follows a successful recategorization.
     */
    public interface Callback {

        void onReset();

        void onCategoryChanged();

    }

    /**
     * Strategy run once by the static initializer to tie cache resets to application events.
     */
    public interface State {
        void registerListeners();
    }

    /**
     * Agreement changes trigger a full reset with notification. OTP success and transfer or giro
     * creation drop the overviews and notify. An account order change drops only the accounts
     * cache, so the next fetch returns a freshly sorted list.
     */
    public static class GenericState implements State {

        @Override
        public void registerListeners() {

            GenericListener.registerListener(new OnAgreementChangedListener() {
                @Override
                public void agreementChanged() {
                    SpendingOverviewService.resetAllAndNotify();
                }
            }, OnAgreementChangedListener.class);

            GenericListener.registerListener(new OnLogoutListener() {
                @Override
                public void loggedOut(SessionHandler sessionHandler) {
                    // On logout both caches are cleared without notifying Callbacks, and the
                    // session's spending-overview flag is switched off.
                    mSpendingIntervals.clear();
                    resetAvailableAccounts();
                    AbstractService.getSessionHandler().setUserEnabledSpendingOverview(false);
                }
            }, OnLogoutListener.class);
            OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {

                @Override
                public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                    resetSpendingOverviewDataAndNotify();
                }
            });

            GenericListener.registerListener(new OnTransferCreatedListener() {

                @Override
                public void transferCreated(TransferType transferType) {
                    resetSpendingOverviewDataAndNotify();
                }

                @Override
                public void giroCreated(TransferType transferType) {
                    resetSpendingOverviewDataAndNotify();
                }
            }, OnTransferCreatedListener.class);

            AccountService.registerOnAccountOrderChangedListener(new OnAccountOrderChanged() {
                @Override
                public void accountOrderChanged() {
                    resetAvailableAccounts();
                }
            });
        }
    }

    /**
     * Adds e-payment handling on top of the generic listeners: a paid e-payment drops the
     * overviews and notifies Callbacks, while outboxed and deleted e-payments change nothing.
     */
    public static class NOState extends GenericState {

        @Override
        public void registerListeners() {
            super.registerListeners();
            GenericListener.registerListener(new OnEPaymentChanged() {
                @Override
                public void onEPaymentPayed() {
                    resetSpendingOverviewDataAndNotify();
                }

                @Override
                public void onEPaymentOutboxed() {
                }

                @Override
                public void onEPaymentDeleted() {
                }
            }, OnEPaymentChanged.class);
        }
    }
}
