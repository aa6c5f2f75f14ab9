/*
 * Keeps the signed-in agreement's accounts, creditable accounts and shared-agreement accounts in
 * static caches loaded from a REST API, and offers async wrappers that run each blocking call on a
 * background executor and report to an IResponseListener. When the class is first initialised, the
 * State chosen by AccountConfigurationProvider registers listeners whose callbacks clear the
 * caches, so the next getAccounts call fetches again. getAccountById and getGroupById only read
 * whatever the caches hold at that moment. MobileFavorites stores the accounts a user marks as
 * favourites in a private file for each agreement and matches them against freshly fetched
 * accounts. The user's account list order is stored as JSON in preferences, and a few uncached
 * lookups are also offered: enrollable accounts, terms, bank names and creditor names.
 */
package dk.daldelia.android.account.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.OnUserRequestRefresh;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.PreferenceUtils.PreferenceKeys;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.OnAccountOrderChanged;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountProperties;
import dk.daldelia.android.account.model.AccountPropertiesFilter;
import dk.daldelia.android.account.model.AccountTerms;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.BankInfo;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.EditAccountNameRequest;
import dk.daldelia.android.account.model.IMobileFavorites;
import dk.daldelia.android.account.model.MobileFavoriteAccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAccountNameChanged;
import dk.daldelia.android.integration.OnAccountsChanged;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED;

/**
 * Cannot be instantiated; every cache lives in a static field shared by all callers and threads.
 * getAccounts(boolean) and getSharedAgreementAccounts fill the caches, and resetAccountCache
 * empties them all at once.
 */
public class AccountService {

    /**
     * Tag for logging
     */
    private final static String TAG = AccountService.class.getSimpleName();

    

    /**
     * Default serial executor
     */
    private static final String ACCOUNT_EXECUTOR = "ACCOUNT_EXECUTOR";

    /**
     * Global task
     */
    private static AsyncTaskWrapper<Void, AccountsResponse> getAccountsTask;

    /**
     * Global task
     */
    private static AsyncTaskWrapper<Void, SharedAgreementGroups> sharedAgreementAccountsTask;
    
    /**
     * Set to the current time in milliseconds whenever getAccounts(boolean) starts a network
     * fetch, and set to -1 by resetAccountCache. getMobileFavoriteAccounts compares it before and
     * after a fetch to decide whether the cached favourites are stale.
     */
    private static long modified;

    /**
     * A non-null value means getAccounts(boolean) returns it without a network call. It is
     * assigned only after both maps are built, so a non-null response implies the maps are filled.
     */
    private static AccountsResponse restApiAccountsResponse;
    /**
     * Hash table of accounts
     */
    private static Map<String, AccountImpl> internalAccountsMap;

    /**
     * Built from getAllCreditableAccounts and keyed by account id. getAccountById checks it last,
     * after the main map and the shared-agreement map.
     */
    private static Map<String, AccountImpl> internalCreditableAccountsMap;

    /**
     * List of shared agreements Accounts
     */
    private static SharedAgreementGroups sharedAgreementAccountsResponse;

    /**
     * Hashmap of shared agreements accounts
     */
    private static Map<String, AccountImpl> internalSharedAgreementsAccountsMap;

    /**
     * Looked up in the main accounts map by the configured default id during each fetch. It stays
     * null when that id is not among the fetched accounts.
     */
    private static Account defaultPaymentAccount;

    /**
     * The favourites built by the last successful getMobileFavoriteAccounts. They are reused while
     * modified is unchanged and dropped on every cache reset.
     */
    private static IMobileFavorites favorites;

     /**
      * Implementations are called by notifyFavoritesChanged. Whoever changes favourites must call
      * that method, because setFavorite does not notify.
      */
     public interface OnFavoritesChanged {

        /**
         * Notify when mobile accounts changes
         */
        void favoritesChanged();
    }

    /**
     * Called from resetAccountCache on every reset except the one triggered by logout.
     */
    public interface OnAccountReset {
        void accountReset();
    }

	/**
	 * Listeners are stored in GenericListener under the interface class, and notify later visits
	 * every listener registered under that class.
	 */
	public static void registerOnAccountResetListener(final OnAccountReset listener){
        GenericListener.registerListener(listener, OnAccountReset.class);
    }

    public static void unregisterOnAccountResetListener(final OnAccountReset listener){
        GenericListener.unregisterListener(listener, OnAccountReset.class);
    }
	public static void registerOnFavoritesChangedListener(final OnFavoritesChanged listener){
        GenericListener.registerListener(listener, OnFavoritesChanged.class);
    }

    public static void unregisterOnFavoritesChangedListener(final OnFavoritesChanged listener){
        GenericListener.unregisterListener(listener, OnFavoritesChanged.class);
    }
    public static void registerOnAccountOrderChangedListener(final OnAccountOrderChanged listener){
        GenericListener.registerListener(listener, OnAccountOrderChanged.class);
    }

    public static void unregisterOnAccountOrderChangedListener(final OnAccountOrderChanged listener){
        GenericListener.unregisterListener(listener, OnAccountOrderChanged.class);
    }

    /**
     * Variant picked by AccountConfigurationProvider. registerListeners is called once, from the
     * static initializer, and getMobileFavorites chooses which favourites implementation is built
     * after an account fetch.
     */
    public interface State {
        void registerListeners();

        IMobileFavorites getMobileFavorites(String agreementNumber, Context context, Collection<Account> availableAccountList, long modifiedDate);

    }

    private static ArrayList<String> listOrder;

    /**
     * Base variant: agreement changes, name changes, account changes, successful OTP and created
     * transfers all clear the caches, logout clears them without notifying, and a user refresh
     * refetches.
     */
    public static class GenericState implements State {
        @Override
        public void registerListeners() {
            // The agreement, name, logout, OTP and refresh callbacks forward to the
            // package-private methods below, so a subclass can change that handling by overriding
            // them; the account-change and transfer callbacks call resetAccountCache directly.
            GenericListener.registerListener(new OnAgreementChangedListener() {
                @Override
                public void agreementChanged() {
                    GenericState.this.agreementChanged();
                }
            }, OnAgreementChangedListener.class);
            GenericListener.registerListener(new OnAccountNameChanged() {
                @Override
                public void onAccountNameChanged() {
                    GenericState.this.accountNameChanged();
                }
            }, OnAccountNameChanged.class);
            GenericListener.registerListener(new OnAccountsChanged() {
                @Override
                public void onAccountsChanged() {
                    resetAccountCache();
                }
            }, OnAccountsChanged.class);

            GenericListener.registerListener(new OnLogoutListener() {
                @Override
                public void loggedOut(SessionHandler sessionHandler) {
                    GenericState.this.loggedOut(sessionHandler);
                }
            }, OnLogoutListener.class);

            // Registered through OTPService rather than GenericListener; the notification's state
            // argument is ignored.
            OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
                @Override
                public void successfulOTP(OtpListenerNotificationDomainState state) {
                    GenericState.this.successfulOTP();
                }
                });

                MobilebankApplication.registerOnUserRefreshListener(new OnUserRequestRefresh() {
                @Override
                public void refreshed() {
                    GenericState.this.refreshed();
                }
            });
            // Only transferCreated clears the caches; giroCreated leaves them intact.
            GenericListener.registerListener(new OnTransferCreatedListener() {
                @Override
                public void transferCreated(dk.daldelia.android.model.TransferType transferType) {
                    resetAccountCache();
                }
                @Override
                public void giroCreated(dk.daldelia.android.model.TransferType transferType) {
                }
            }, OnTransferCreatedListener.class);
        }

        void agreementChanged() {
            resetAccountCache();
        }

        void accountNameChanged() {
            resetAccountCache();
        }

        /**
         * Passing true skips the OnAccountReset notification. The caches, including favourites,
         * are nulled either way.
         */
        void loggedOut(SessionHandler sessionHandler) {
            resetAccountCache(true);
        }

        void successfulOTP() {
            resetAccountCache();
        }

        /**
         * Runs getAccounts(boolean) synchronously on whichever thread delivers the refresh. Any
         * failure is only logged, so the caller never sees it.
         */
        void refreshed() {
            try {
                getAccounts(true);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        public IMobileFavorites getMobileFavorites(String agreementNumber, Context context, Collection<Account> availableAccountList, long modifiedDate) {
            return new MobileFavorites(agreementNumber, context, availableAccountList, modifiedDate);
        }

    }

    /**
     * Adds an e-payment listener that clears the caches only when a payment is paid; deleted and
     * outboxed payments are ignored.
     */
    public static class NOState extends GenericState {

        @Override
        public void registerListeners() {
            super.registerListeners();

            GenericListener.registerListener(new OnEPaymentChanged() {
                @Override
                public void onEPaymentPayed() {
                    resetAccountCache();
                }

                @Override
                public void onEPaymentDeleted() {

                }

                @Override
                public void onEPaymentOutboxed() {

                }
            }, OnEPaymentChanged.class);

            GenericListener.registerListener(new OnTransferCreatedListener() {
                @Override
                public void transferCreated(dk.daldelia.android.model.TransferType transferType) {
                    resetAccountCache();
                }
                @Override
                public void giroCreated(dk.daldelia.android.model.TransferType transferType) {
                }
            }, OnTransferCreatedListener.class);
        }
    }

    /**
     * Keeps NOState's listeners and differs only in building EikaMobileFavorites, which does not
     * create a favourites file when none exists yet.
     */
    public static class EikaState extends NOState {

        @Override
        public IMobileFavorites getMobileFavorites(String agreementNumber, Context context, Collection<Account> availableAccountList, long modifiedDate) {
            return new EikaMobileFavorites(agreementNumber, context, availableAccountList, modifiedDate);
        }
    }

    static {

        // Runs once, when AccountService is first initialised. The cache-clearing listeners are
        // therefore not registered until some code touches this class.
        AccountConfigurationProvider.getInstance().getAccountServiceState().registerListeners();
    }

    /**
     * Prevent instantiation
     */
    private AccountService() {
    }

    private static void resetAccountCache() {
        resetAccountCache(false);
    }

    /**
     * Cancels any running accounts or shared-agreement task, checking isCancelled first so a task
     * is not cancelled twice, then nulls every cache. Setting modified to -1 makes the next fetch
     * produce a different timestamp, so getMobileFavoriteAccounts rebuilds its favourites.
     */
    private static void resetAccountCache(boolean clearFavorites) {

        //Cancel async task possibly running
        if(sharedAgreementAccountsTask!=null && !sharedAgreementAccountsTask.isCancelled()){
            sharedAgreementAccountsTask.doCancel(true);
        }
        //Cancel async task possibly running
        if(getAccountsTask!=null && !getAccountsTask.isCancelled()){
            getAccountsTask.doCancel(true);
        }

        sharedAgreementAccountsResponse = null;
        restApiAccountsResponse = null;
        internalAccountsMap = null;
        internalCreditableAccountsMap = null;
        internalSharedAgreementsAccountsMap = null;

        defaultPaymentAccount = null;
        favorites = null;

        modified = -1;
        // Listeners hear about every reset except those with clearFavorites true, which in the
        // shown code come only from logout.
        if(!clearFavorites) {
            GenericListener.notify(new GenericListener.Visitor<OnAccountReset>() {
                @Override
                public void visit(OnAccountReset listener) {
                    listener.accountReset();
                }
            }, OnAccountReset.class);
        }

    }
    /**
     * Get my account information
     *
     * @param callback
     */
    public static AsyncTaskWrapper<Void, AccountsResponse> getAccounts(IResponseListener<AccountsResponse> callback) {
        return getAccounts(callback, false);
    }

    /**
     * When clearCache is true, the reset happens on the caller's thread before the task starts.
     * The task runs on the named ACCOUNT_EXECUTOR serial executor, so overlapping requests queue
     * and a later one finds the cache the earlier one filled.
     */
    public static AsyncTaskWrapper<Void, AccountsResponse> getAccounts(final IResponseListener<AccountsResponse> callback, final boolean clearCache) {

        if(clearCache) {
            resetAccountCache();
        }
        // Only the most recently started task is kept here, and resetAccountCache can cancel only
        // that one.
        getAccountsTask = new AbstractAsync<Void, AccountsResponse>(callback){

            @Override
            protected AccountsResponse doInBackgroundImp(Void... arg0)
                    throws Exception {


                return getAccounts(clearCache);
            }

        }.execute(SerialExecutor.getInstance(ACCOUNT_EXECUTOR), new Void[0]);
        return getAccountsTask;

    }

    /**
     * Uses the default serial executor, not ACCOUNT_EXECUTOR, and returns nothing. The task is
     * kept only so resetAccountCache can cancel it.
     */
    public static void getSharedAgreementAccounts(IResponseListener<SharedAgreementGroups> callback) {

        sharedAgreementAccountsTask = new AbstractAsync<Void, SharedAgreementGroups>(callback){

            @Override
            protected SharedAgreementGroups doInBackgroundImp(Void... arg0)
                    throws Exception {


                return getSharedAgreementAccounts();
            }

        }.execute(SerialExecutor.getInstance(), new Void[0]);

    }

    /**
     * Synchronized on the class, so concurrent callers fetch at most once while the cache is set.
     * The response is cached before the id map is built. Every account of every group goes into
     * the map, and a duplicate id keeps the account from the later group.
     */
    static synchronized SharedAgreementGroups getSharedAgreementAccounts() throws Exception {

        if(sharedAgreementAccountsResponse != null) {
            return sharedAgreementAccountsResponse;
        }

        sharedAgreementAccountsResponse = AbstractService.restApiGet("accounts/sharedfavouriteaccounts/list", 1, null, SharedAgreementGroups.class, APPLICATION_FORM_URLENCODED);

        internalSharedAgreementsAccountsMap = new HashMap<>();
        for(SharedAgreementGroup group: sharedAgreementAccountsResponse.getSharedAgreementGroupList()) {
            for (SharedAgreementAccount account : group.getAccountModelList()) {
                internalSharedAgreementsAccountsMap.put(account.getId(), account);
            }
        }

        return sharedAgreementAccountsResponse;
    }

    /**
     * Not cached; each call makes a fresh request on the default executor.
     */
    public static AsyncTaskWrapper<Void, AccountBase[]> getEnrollableAccounts(IResponseListener<AccountBase[]> callback){
        return new AbstractAsync<Void, AccountBase[]>(callback){

            @Override
            protected AccountBase[] doInBackgroundImp(Void... arg0) throws Exception {
                return getEnrollableAccounts();
            }
        }.execute(new Void[0]);
    }

    static AccountBase[] getEnrollableAccounts() throws Exception {

        return AbstractService.restApiGet("accounts/enrollable", 1, null, AccountBase[].class, APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, StatusMessage> enrollAccounts(IResponseListener<StatusMessage> callback, final List<Map<String, Object>> accounts){
        return new AbstractAsync<Void, StatusMessage>(callback){

            @Override
            protected StatusMessage doInBackgroundImp(Void... arg0) throws Exception {
                return enrollAccounts(accounts);
            }
        }.execute(new Void[0]);
    }

    /**
     * Sends the list as JSON to API version 2. OnAccountsChanged is notified only if the post
     * returns without throwing, and GenericState reacts to it by clearing the caches.
     */
    private static StatusMessage enrollAccounts(List<Map<String, Object>> accounts) throws Exception {

        StatusMessage statusMessage = AbstractService.restApiPostJson("accounts/enrollable", 2, accounts, StatusMessage.class, false);

        GenericListener.notify(new GenericListener.Visitor<OnAccountsChanged>() {
            @Override
            public void visit(OnAccountsChanged listener) {
                listener.onAccountsChanged();
            }
        }, OnAccountsChanged.class);

        return statusMessage;
    }

    public static AsyncTaskWrapper<Void, Void> updateAccountName(IResponseListener<Void> callback, final AccountBase account){
        return new AbstractAsync<Void, Void>(callback){

            @Override
            protected Void doInBackgroundImp(Void... arg0) throws Exception {
                return updateAccountName(account);
            }
        }.execute(new Void[0]);
    }

    /**
     * Sends a single-element list holding the account's entity key and its new name. After the
     * call returns, OnAccountNameChanged listeners are notified, and GenericState clears the
     * caches in response.
     */
    static Void updateAccountName(AccountBase account) throws Exception {
        EditAccountNameRequest request = new EditAccountNameRequest();
        request.setEntityKey(account.getEntityKey());
        request.setName(account.getName());

        List<EditAccountNameRequest> requestList = new ArrayList<>();
        requestList.add(request);

        Void result = AbstractService.restApiPostJson("accounts/names", 1, requestList, Void.class, false);

        GenericListener.notify(new GenericListener.Visitor<OnAccountNameChanged>() {
            @Override
            public void visit(OnAccountNameChanged listener) {
                listener.onAccountNameChanged();
            }
        }, OnAccountNameChanged.class);
        return result;
    }

    /**
     * Reads only the cached shared-agreement response and never fetches. Returns the index of the
     * first group containing an account whose id is a suffix of the given id; for example, id
     * "99-1234" matches an account with id "1234". Returns -1 when nothing is cached, when id is
     * null or when no account matches.
     */
    public static int getGroupById(String id) {
        if (sharedAgreementAccountsResponse == null || sharedAgreementAccountsResponse.getSharedAgreementGroupList() == null) {
            return -1;  // Did not find any matching group.
        }
        if (id == null) {
            return -1;
        }
        for(int i = 0; i < sharedAgreementAccountsResponse.getSharedAgreementGroupList().length; i++) {
            for (SharedAgreementAccount account : sharedAgreementAccountsResponse.getSharedAgreementGroupList()[i].getAccountModelList()) {
                if (id.endsWith(account.getId())) {
                    return i;
                }
            }
        }
        return -1;  // Did not find any matching group.
    }

    /**
     * Reads the caches only, in this order: main map, then shared-agreement map, then creditable
     * map; the first hit wins. A missing main map is logged, but the other maps are still checked.
     * A null id returns null.
     */
    public static AccountImpl getAccountById(String id) {
        AccountImpl account = null;

        if(internalAccountsMap == null) {
            Log.e("AccountService", "internalAccountsMap is null");
        }

        if(id == null) {
            return null;
        }

        if(internalAccountsMap != null) {
            account = internalAccountsMap.get(id);
        }
        if(account == null && internalSharedAgreementsAccountsMap != null) {
            account = internalSharedAgreementsAccountsMap.get(id);
        }
        if (account == null && internalCreditableAccountsMap != null) {
            account = internalCreditableAccountsMap.get(id);
        }
        return account;
    }

    /**
     * Captures modified before the fetch starts. If the fetch is served from cache, modified stays
     * the same and the existing favourites are reused. If it goes to the network, modified changes
     * and the favourites are rebuilt. For example, after a reset previousModified is -1, the fetch
     * sets modified to the current time, and the favourites are rebuilt. A null agreementNumber
     * returns null without fetching or calling the listener.
     */
    public static IMobileFavorites getMobileFavoriteAccounts(final String agreementNumber, final IResponseListener<MobileFavoriteAccountsResponse> listener){

        final long previousModified = modified;
        if(agreementNumber != null) {

            getAccounts(new AbstractResponseListener<AccountsResponse>(listener.getActivityProvider()){

                @Override
                public void success(AccountsResponse result) {
                    MobileFavoriteAccountsResponse response = new MobileFavoriteAccountsResponse();
                    Collection<Account> availableAccountList = new ArrayList<>();

                    // The accounts are taken from the result of the fetch that just succeeded.
                    for (Account account : result.getAccounts()) {
                        availableAccountList.add(account);
                    }

                    // Builds the favourites for the provider's preferred agreement key, not for
                    // agreementNumber, and stores the result in the static field so later calls
                    // can reuse it.
                    IMobileFavorites newFavorites = previousModified == modified && favorites != null ? favorites : (favorites = AccountConfigurationProvider.getInstance().getAccountServiceState().getMobileFavorites(AccountConfigurationProvider.getInstance().getPreferredAgreementEntityKey(),getContext(), availableAccountList, modified));
                    response.setMobileFavorites(newFavorites);
                    listener.success(response);

                }

                @Override
                public void error(NetworkError error, AccountsResponse result){
                    listener.error(error, new MobileFavoriteAccountsResponse());
                }

                @Override
                public void done(){
                    listener.done();
                }
            }, false);

            // Returned at once, before the fetch completes: the cached favourites, or a bare
            // MobileFavorites that loads from its file on first getAccounts.
            return favorites != null ? favorites : new MobileFavorites(AccountConfigurationProvider.getInstance().getPreferredAgreementEntityKey(), listener.getContext());
        }

        return null;
    }

    /**
     * modified is updated before the request, so a failed request still changes it while leaving
     * the cache empty. Both maps are built from the sorted response, and a duplicate id keeps the
     * later account. The statics are assigned at the end, response last.
     */
    static AccountsResponse getAccounts(boolean reset) throws Exception {
        AccountsResponse cached = restApiAccountsResponse;
        if(cached != null) {
            return cached;
        }
        modified = System.currentTimeMillis();

        AccountPropertiesFilter filter = new AccountPropertiesFilter(true, true, true, false, true);
        AccountsResponse response = AbstractService.restApiPostJson("accounts/list/filter", 1, filter, AccountsResponse.class, false);
        response.sortList();

        Map<String, AccountImpl> accountsMap = new HashMap<>();
        Map<String, AccountImpl> creditableAccountsMap = new HashMap<>();
        for(AccountImpl account: response.getAccounts()){
            accountsMap.put(account.getId(), account);
        }

        AccountImpl[] creditable = response.getAllCreditableAccounts();
        for(AccountImpl account: creditable) {
            creditableAccountsMap.put(account.getId(), account);
        }

        // Looked up only in the main accounts map, not the creditable one.
        defaultPaymentAccount = accountsMap.get(AccountConfigurationProvider.getInstance().getDefaultPaymentAccountId());

        internalAccountsMap = accountsMap;
        internalCreditableAccountsMap = creditableAccountsMap;
        restApiAccountsResponse = response;

        return response;

    }

    /**
     * Returns an empty string when accounts are not loaded or the configured default account was
     * not found.
     */
    public static String getDefaultPaymentAccountId() {
        return defaultPaymentAccount != null ? defaultPaymentAccount.getId() : "";
    }

    public static AsyncTaskWrapper<Void, AccountTerms> getAccountTerms(IResponseListener<AccountTerms> callback, final EntityKey entityKey){
        return new AbstractAsync<Void, AccountTerms>(callback){

            @Override
            protected AccountTerms doInBackgroundImp(Void... arg0) throws Exception {
                return getAccountTerms(entityKey);
            }
        }.execute(new Void[0]);
    }

    /**
     * Not cached; each call posts the entity key as JSON.
     */
    static AccountTerms getAccountTerms(EntityKey entityKey) throws Exception {
        return AbstractService.restApiPostJson("accounts/terms", 1, entityKey, AccountTerms.class, false);
    }

    public static void notifyFavoritesChanged(){
        GenericListener.notify(new GenericListener.Visitor<OnFavoritesChanged>() {
            @Override
            public void visit(OnFavoritesChanged listener) {
                listener.favoritesChanged();
            }
        }, OnFavoritesChanged.class);
    }

    /**
     * Favorites that can be set/unset for displaying accounts on
     * mobile devices.
     */
    public static class MobileFavorites implements IMobileFavorites {
        private static final long serialVersionUID = 1L;
        private final static String TAG = MobileFavorites.class.getSimpleName();
        /**
         * Stays null until getAccounts reads the file or initializeFavorites assigns it.
         */
        List<Account> accounts;
        Context context;
        private String agreementNumber;
        /**
         * The timestamp passed to the constructor, or the time of the last effective change made
         * by setFavorite. It stays 0 when the two-argument constructor is used.
         */
        private long modified;
        /**
         * Does no I/O; favourites are read from the file only when getAccounts is first called.
         */
        public MobileFavorites(String agreementNumber, Context context) {

            this.context = context;
            this.agreementNumber = agreementNumber;
        }

        /**
         * Reconciles the stored favourites with the accounts just fetched, then rewrites the file.
         */
        MobileFavorites(String agreementNumber, Context context, Collection<Account> availableAccountList, long modified) {
            this(agreementNumber, context);
            this.modified = modified;
            initializeFavorites(availableAccountList);
        }

        /**
         * Keeps the stored order but replaces each stored favourite with the fetched Account that
         * has the same id, so later contains and remove calls compare against current objects.
         * Stored favourites with no match are dropped; for example, stored [A, B] and available
         * [B, C] give [B].
         */
        void initializeFavorites(Collection<Account> availableAccountList) {

            //Match the stored favorites by id against the available accounts.
            List<Account> list = getAccounts();

            List<Account> favorites = new ArrayList<>();

            for (Account fav : list) {
                for (Account avail : availableAccountList) {
                    if (avail.getId().equals(fav.getId())) {
                        favorites.add(avail);
                        break;
                    }
                }
            }

            accounts = favorites;

            saveMobileFavoriteAccounts();
        }

        @Override
        public boolean isFavorite(Account account) {
            // Does not load from the file, so this returns false until the favourites are loaded.
            // Matching uses Account.equals, not the id.
            return accounts != null && accounts.contains(account);
        }
        @Override
        public void setFavorite(Account account, boolean isFavorite) {
            // Adds the account only if it is absent and removes it only if present, updating
            // modified only when the list actually changed. The file is rewritten on every call.
            if(isFavorite && !getAccounts().contains(account)) {
                getAccounts().add(account);
                modified = System.currentTimeMillis();
            }else if(!isFavorite){
                if(getAccounts().remove(account)){
                    modified = System.currentTimeMillis();
                }
            }

            saveMobileFavoriteAccounts();
        }

        @Override
        public boolean isFull() {
            // True once five or more favourites are stored.
            return getAccounts().size() > 4;
        }
        @Override
        public List<Account> getAccounts() {

            // Any read failure, such as a missing file or a class that cannot be resolved, leaves
            // an empty list, so a first run without a file starts with no favourites. The stream
            // is closed in finally whether or not reading succeeded.
            if(accounts == null) {

                InputStream input = null;
                try {

                    input = context.openFileInput(getFilename());
                    accounts = (List<Account>) new PackageAdapterObjectInputStream(input).readObject();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to read mobile favorites", e);
                    accounts = new ArrayList<>();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to close input", e);
                        }
                    }
                }

            }
            return accounts;
        }

        @Override
        public long modified() {
            return modified;
        }

        /**
         * Replaces the file with a private one holding the current list. Write failures are only
         * logged, so the in-memory list and the file can differ.
         */
        void saveMobileFavoriteAccounts() {

            OutputStream output = null;
            try {

                output = context.openFileOutput(getFilename(), Context.MODE_PRIVATE);
                new ObjectOutputStream(output).writeObject(accounts);
            } catch (Exception e) {
                Log.w(TAG, "Unable to write mobile favorites account", e);

            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to close output", e);
                    }
                }
            }
        }
        /**
         * One file per agreement; for example, agreement "123" maps to
         * "mobile-favorite-accounts-123.ser", and a null agreement formats as "null".
         */
        String getFilename() {
            return String.format("mobile-favorite-accounts-%s.ser",agreementNumber);
        }
        /**
         * Hooks readClassDescriptor so a local class descriptor can be substituted before
         * ObjectInputStream resolves the class.
         */
        class PackageAdapterObjectInputStream extends ObjectInputStream {

            public PackageAdapterObjectInputStream(InputStream inputStream) throws IOException {
                super(inputStream);
            }

            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass osc = super.readClassDescriptor();
                // Class descriptors stored under the dk.daldelia.mobilebank names are resolved to the
                // current model classes, so files that contain those names still deserialize. Any
                // other descriptor is returned unchanged, and a name with no matching class makes
                // readObject fail, which getAccounts turns into an empty list.
                if(osc.getName().equals("dk.daldelia.mobilebank.model.account.AccountImpl")) {
                    osc = ObjectStreamClass.lookup(AccountImpl.class);
                }else
                if(osc.getName().equals("dk.daldelia.mobilebank.model.account.AccountProperties")) {
                    osc = ObjectStreamClass.lookup(AccountProperties.class);
                }
                else if(osc.getName().equals("dk.daldelia.mobilebank.model.Amount")) {
                    osc = ObjectStreamClass.lookup(Amount.class);
                }
                else if(osc.getName().equals("dk.daldelia.mobilebank.model.enumeration.CurrencyType")) {
                    osc = ObjectStreamClass.lookup(CurrencyType.class);
                }
                else if(osc.getName().equals("dk.daldelia.mobilebank.model.EntityKey")) {
                    osc = ObjectStreamClass.lookup(EntityKey.class);
                }

                return osc;
            }
        }
    }
    /**
     * Reconciles and writes favourites only when a file for this agreement already exists.
     * Otherwise no file is created, and getAccounts later starts from an empty list.
     */
    public static class EikaMobileFavorites extends MobileFavorites {

        private static final int NUM_OF_DEFAULT_FAVORITE_ACCOUNTS = 5;
        private static final long serialVersionUID = 1L;

        EikaMobileFavorites(String agreementNumber, Context context, Collection<Account> availableAccountList, long modifiedDate) {
            super(agreementNumber, context, availableAccountList, modifiedDate);
        }

        @Override
        void initializeFavorites(Collection<Account> accounts) {

            boolean found = false;

            // context is already set at this point, because the base four-argument constructor
            // calls this(agreementNumber, context) before it calls initializeFavorites.
            for(String fileName : context.fileList()){

                if(fileName.equals(getFilename())) {
                    found = true;
                    break;
                }
            }

            //If favorites file is not found, don't populate default favorites.
            if(found) {
                super.initializeFavorites(accounts);
            }
        }


    }

    /**
     * Reads and parses the preference on every call. Returns null when nothing is stored or the
     * JSON cannot be parsed.
     */
    public static ArrayList<String> getAccountListOrder() {
        String orderListAsJson = PreferenceUtils.getString(PreferenceKeys.accountListOrder, null);;
        return getListOrderFromJson(orderListAsJson);
    }

    /**
     * Saves the order as JSON, then resets the caches, which notifies OnAccountReset listeners,
     * and only then notifies order listeners. Any listener that reacts to the order change
     * therefore finds empty caches and triggers a fresh, re-sorted fetch.
     */
    public static void updateAccountListOrder(final ArrayList<String> order) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor(){
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putString(PreferenceKeys.accountListOrder.name(), getListOrderAsJson(order));
            }
        });
        resetAccountCache();
        notifyAccountOrderChanged();
    }

    private static void notifyAccountOrderChanged() {
        GenericListener.notify(new GenericListener.Visitor<OnAccountOrderChanged>() {
            @Override
            public void visit(OnAccountOrderChanged listener) {
                listener.accountOrderChanged();
            }
        }, OnAccountOrderChanged.class);
    }

    /**
     * Returns null after a debug log if serialization fails.
     */
    private static String getListOrderAsJson(ArrayList<String> order) {
        String json = null;
        try {
            json = ObjectMapperUtils.getObjectMapper().writeValueAsString(order);
        } catch (IOException e) {
            Log.d(TAG + " getListOrderAsJson", e.toString());
        }
        return json;
    }

    /**
     * Parsed with the raw ArrayList type, so the element types are whatever the mapper produces
     * for the JSON values; a JSON array of strings yields Strings. Null input or a parse failure
     * returns null.
     */
    private static ArrayList<String> getListOrderFromJson(String json) {
        if(json != null) {
            ArrayList<String> order = null;
            try {
                order = ObjectMapperUtils.getObjectMapper().readValue(json, ArrayList.class);
            } catch (IOException e) {
                Log.d(TAG + " getListOrderFromJson", e.toString());
            }
            return order;
        }
        return null;
    }

    enum TransferType {
        sign,
        direct_transfer,
        outtray
    }

    /**
     * The bank number is appended to the path as given; for example, "1234" requests "banks/1234".
     * Results are not cached.
     */
    private static BankInfo getBankName(String bankNumber) throws Exception {
        return AbstractService.restApiGet("banks/"+bankNumber, 1, null, BankInfo.class, APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, BankInfo> getBankName(IResponseListener<BankInfo> callback,
                                                               final String bankNumber) {
    return new AbstractAsync<Void, BankInfo>(callback) {
        @Override
        protected BankInfo doInBackgroundImp(Void... params) throws Exception {

            return getBankName(bankNumber);
        }
    }.execute(new Void[0]);
    }

    /**
     * The giro type is appended as an extra path segment only when it is non-null; for example,
     * creditor "123" with type "G" requests "miscellaneous/creditor/123/G", and with no type
     * requests "miscellaneous/creditor/123".
     */
    private static CreditorInfo getCreditorName(String creditorNumber, String giroType) throws Exception {
        return AbstractService.restApiGet("miscellaneous/creditor/"+creditorNumber + (giroType != null ? "/"+giroType : ""), 1, null, CreditorInfo.class, APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, CreditorInfo> getCreditorName(IResponseListener<CreditorInfo> callback,
                                                               final String creditorNumber, final String giroType) {
        return new AbstractAsync<Void, CreditorInfo>(callback) {
            @Override
            protected CreditorInfo doInBackgroundImp(Void... params) throws Exception {

                return getCreditorName(creditorNumber, giroType);
            }
        }.execute(new Void[0]);
    }
}
