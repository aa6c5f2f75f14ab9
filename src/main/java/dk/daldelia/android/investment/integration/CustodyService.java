package dk.daldelia.android.investment.integration;

import static dk.daldelia.android.investment.integration.MarketService.REST_API_VERSION_1;

import android.os.AsyncTask;

import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.GenericListener.Visitor;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.model.CustodyAssetGroup;
import dk.daldelia.android.investment.model.CustodyContent;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.CustodyTransactionDetail;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class CustodyService {

	/**
	 * Every custody resource path is built on this base, e.g. "investment/deposits/overview".
	 */
	private static final String PATH_INVESTMENT_DEPOSITS = "investment/deposits";
	private static final String PATH_INVESTMENT_DEPOSITS_SLASH = PATH_INVESTMENT_DEPOSITS + "/";
	private static final String REQ_PARAM_COUNT = "count";
	private static final String REQ_PARAM_START_INDEX = "startIndex";

	// Make the CustodyService listen to reset of the agreement and logout
	static {
		// Runs once, when the class is first initialized. From then on the cached overview is
		// dropped whenever the agreement changes or the user logs out, because the single cache
		// field is not keyed by agreement.
		GenericListener.registerListener(new OnAgreementChangedListener() {
			@Override
			public void agreementChanged() {
				resetCustodyOverviewCache();
			}
		}, OnAgreementChangedListener.class);
		GenericListener.registerListener(new OnLogoutListener() {
			@Override
			public void loggedOut(SessionHandler sessionHandler) {
				resetCustodyOverviewCache();
			}
		}, OnLogoutListener.class);
	}

	/**
	 * The interface for listeners that wish to be notified when the custody overview cache reset.
	 */
	public interface OnCustodyOverviewCacheReset {
		/**
		 * Called from resetCustodyOverviewCache on whichever thread triggered the reset.
		 */
		public void custodyOverviewCacheReset();
	}

	/**
	 * Registers a listener which will be notified when the CustodyOverview cache is reset.
	 * Do not forget to unregister the listener each time you register it.
	 * 
	 * @param listener
	 *            the OnCustodyOverviewCacheReset instance to add
	 */
	public static void registerOnCustodyOverviewResetListener(OnCustodyOverviewCacheReset listener) {
		GenericListener.registerListener(listener, OnCustodyOverviewCacheReset.class);
	}

	/**
	 * Unregisters a listener, previously registered through registerOnCustodyOverviewResetListener, from future notifications about
	 * the CustodyOverview cache.
	 * 
	 * @param listener
	 *            the OnCustodyOverviewCacheReset instance to remove
	 */
	public static void unregisterOnCustodyOverviewResetListener(OnCustodyOverviewCacheReset listener) {
		GenericListener.unregisterListener(listener, OnCustodyOverviewCacheReset.class);
	}

	/**
	 * Gets all the securities for all the custodies
	 * 
	 * @param responseListener
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, CustodyAssetGroup[]> getAllCustodySecurities(
			IResponseListener<CustodyAssetGroup[]> responseListener, final boolean clearCache) {
		// Uses plain execute(), whereas the overview, content and security lookups pass
		// AsyncTask's shared thread pool explicitly.
		return new AbstractAsync<Void, CustodyAssetGroup[]>(responseListener) {
			@Override
			protected CustodyAssetGroup[] doInBackgroundImp(Void... params) throws Exception {
				return getAllCustodySecurities(clearCache);
			}
		}.execute();
	}

	/**
	 * Blocking fetch. clearCache is sent as the text "true" or "false" in the "clearcache"
	 * variable.
	 */
	private static CustodyAssetGroup[] getAllCustodySecurities(boolean clearCache) throws Exception {
		String resourcePath = PATH_INVESTMENT_DEPOSITS + "/all";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		reqVariables.add("clearcache", String.valueOf(clearCache));
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, reqVariables, CustodyAssetGroup[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Gets all the custodies
	 * 
	 * @param responseListener
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, CustodyModel[]> getCustodies(IResponseListener<CustodyModel[]> responseListener) {
		return new AbstractAsync<Void, CustodyModel[]>(responseListener) {
			@Override
			protected CustodyModel[] doInBackgroundImp(Void... params) throws Exception {
				return getCustodies();
			}
		}.execute();
	}

	/**
	 * Blocking fetch with no request variables, so this call has no way to ask the backend to
	 * clear its cache.
	 */
	private static CustodyModel[] getCustodies() throws Exception {
		String resourcePath = PATH_INVESTMENT_DEPOSITS;
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null, CustodyModel[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Keeps a reference to the cached custody overview so it can be served almost instantly when fetched again
	 */
	private static CustodyOverviewModel mCustodyOverviewModelCache = null;

	/**
	 * Incremented on every cache reset, so a response fetched before a reset is not cached afterwards
	 */
	private static volatile int mCustodyOverviewCacheGeneration = 0;

	/**
	 * Gets the custody details for all the custodies
	 * 
	 * @param responseListener
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, CustodyOverviewModel> getCustodyOverview(IResponseListener<CustodyOverviewModel> responseListener,
			final boolean clearBackendCache) {
		// Runs on AsyncTask's shared thread pool, so this request can proceed concurrently with
		// other tasks instead of waiting behind them.
		return new AbstractAsync<Void, CustodyOverviewModel>(responseListener) {
			@Override
			protected CustodyOverviewModel doInBackgroundImp(Void... params) throws Exception {
				return getCustodyOverview(clearBackendCache);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Blocking fetch. It serves the in-memory copy unless the caller asks for a backend refresh.
	 * Passing true always goes to the server and also replaces the cached copy.
	 */
	private static CustodyOverviewModel getCustodyOverview(boolean clearBackendCache) throws Exception {
		// The cache is used only when it holds a value and no refresh was requested. A false flag
		// with an empty cache still reaches the server, sending clearcache=false.
		if (mCustodyOverviewModelCache != null && !clearBackendCache) {
			return mCustodyOverviewModelCache;
		}

		int generation = mCustodyOverviewCacheGeneration;
		String resourcePath = PATH_INVESTMENT_DEPOSITS + "/overview";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		reqVariables.add("clearcache", String.valueOf(clearBackendCache));
		CustodyOverviewModel response = AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, reqVariables, CustodyOverviewModel.class,
				MediaType.APPLICATION_FORM_URLENCODED);
		// Stored even after a forced refresh, so the next cached read returns the newest overview.
		// If the server gives null, the cache stays empty and the next call fetches again.
		// A response that started before a reset is returned but not cached.
		synchronized (CustodyService.class) {
			if (generation == mCustodyOverviewCacheGeneration) {
				mCustodyOverviewModelCache = response;
			}
		}
		return response;
	}

	/**
	 * Resets the cache for the custody overview so the next request for the custody overview data will go the server.
	 * Listeners interested in when the custody overview cache is reset should add an OnCustodyOverviewCacheReset listener to this
	 * class through
	 * GenericListener.registerListener().
	 */
	public static void resetCustodyOverviewCache() {
		// Cleared before listeners are notified, so a listener that reloads from its callback
		// reaches the server rather than the stale copy.
		synchronized (CustodyService.class) {
			mCustodyOverviewCacheGeneration++;
			mCustodyOverviewModelCache = null;
		}
		GenericListener.notify(new Visitor<OnCustodyOverviewCacheReset>() {
			@Override
			public void visit(OnCustodyOverviewCacheReset listener) {
				listener.custodyOverviewCacheReset();
			}
		}, OnCustodyOverviewCacheReset.class);
	}

	public static AsyncTaskWrapper<Void, CustodyContent> getCustodyContent(IResponseListener<CustodyContent> responseListener,
			final CustodyDetailsModel custody, final boolean clearCache) {
		return new AbstractAsync<Void, CustodyContent>(responseListener) {
			@Override
			protected CustodyContent doInBackgroundImp(Void... params) throws Exception {
				return getCustodyContent(custody, clearCache);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The id is appended as-is, with no URL encoding, so it must already be valid in a path.
	 * Example: id 123 gives "investment/deposits/123".
	 */
	private static CustodyContent getCustodyContent(CustodyDetailsModel custody, boolean clearCache) throws Exception {
		String resourcePath = PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId();
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		reqVariables.add("clearcache", String.valueOf(clearCache));
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, reqVariables, CustodyContent.class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Gets the movements for a custody
	 * 
	 * @param responseListener
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, CustodyTransaction[]> getCustodyMovements(IResponseListener<CustodyTransaction[]> responseListener,
			final CustodyDetailsModel custody, final int startIndex, final int count, final boolean clearCache) {
		return new AbstractAsync<Void, CustodyTransaction[]>(responseListener) {
			@Override
			protected CustodyTransaction[] doInBackgroundImp(Void... params) throws Exception {
				return getCustodyMovements(custody, startIndex, count, clearCache);
			}
		}.execute();
	}

	/**
	 * startIndex and count are passed through unchecked as decimal text. Example: 20 and 10 become
	 * "20" and "10", added before clearcache.
	 */
	private static CustodyTransaction[] getCustodyMovements(CustodyDetailsModel custody, int startIndex, int count, boolean clearCache)
			throws Exception {
		String resourcePath = PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/transactions";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		reqVariables.add(REQ_PARAM_START_INDEX, String.valueOf(startIndex));
		reqVariables.add(REQ_PARAM_COUNT, String.valueOf(count));
		reqVariables.add("clearcache", String.valueOf(clearCache));
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, reqVariables,
				CustodyTransaction[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Gets the details for a specific movement
	 * 
	 * @param responseListener
	 *            the instance that should have response delivered to
	 * @param custody
	 *            the custody the movement belongs to
	 * @param movement
	 *            the movement to get details for
	 */
	public static AsyncTaskWrapper<Void, CustodyTransactionDetail> getCustodyMovementDetails(
			IResponseListener<CustodyTransactionDetail> responseListener, final CustodyDetailsModel custody, final CustodyTransaction movement) {
		return new AbstractAsync<Void, CustodyTransactionDetail>(responseListener) {
			@Override
			protected CustodyTransactionDetail doInBackgroundImp(Void... params) throws Exception {
				return getCustodyMovementDetails(custody, movement);
			}
		}.execute();
	}

	private static CustodyTransactionDetail getCustodyMovementDetails(CustodyDetailsModel custody, CustodyTransaction movement)
			throws Exception {
		// The movement is addressed by its order number under its custody, e.g.
		// "investment/deposits/123/transactions/<orderNumber>".
		String resourcePath = PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/transactions/" + movement.getOrderNumber();
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null, CustodyTransactionDetail.class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AsyncTaskWrapper<Void, CustodySecurity[]> hasSecurity(IResponseListener<CustodySecurity[]> responseListener,
			final SecurityModel security) {
		return new AbstractAsync<Void, CustodySecurity[]>(responseListener) {
			@Override
			protected CustodySecurity[] doInBackgroundImp(Void... params) throws Exception {
				return hasSecurity(security);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Returns the custody entries that hold the given security.
	 */
	private static CustodySecurity[] hasSecurity ( SecurityModel security) throws Exception {
		// The identifier is URL-encoded as UTF-8 form encoding because it is placed in the path. A
		// space therefore becomes "+", not "%20".
		String resourcePath = PATH_INVESTMENT_DEPOSITS + "/security/" + URLEncoder.encode(security.getSdcIdentifier(), "utf-8");
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null, CustodySecurity[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}
	
	/**
	 * Gets the accounts for the custodies, sorted
	 */
	public static AsyncTaskWrapper<Void, AccountsResponse> getAccounts(IResponseListener<AccountsResponse> responseListener) {
		return new AbstractAsync<Void, AccountsResponse>(responseListener) {
			@Override
			protected AccountsResponse doInBackgroundImp(Void... params) throws Exception {
				return getAccounts();
			}
		}.execute();
	}
	
	/*package*/ static AccountsResponse getAccounts() throws Exception {
		String resourcePath = PATH_INVESTMENT_DEPOSITS + "/accounts";
		AccountsResponse response = AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null, AccountsResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
		// Sorted here so every caller receives the same order. A null response makes this line
		// throw a NullPointerException instead of returning.
		response.sortList();
		return response;
	}

}
