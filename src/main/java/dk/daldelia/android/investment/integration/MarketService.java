package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.investment.model.MarketIndexContent;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class MarketService {

	/**
	 * CustodyService imports this constant statically, so changing it changes the version for both
	 * services.
	 */
	public static final int REST_API_VERSION_1 = 1;

	/**
	 * Gets all the indexes in the market
	 * 
	 * @param handler
	 *            the instance that should have response delivered to
	 */
	public static void getMarketIndexes(IResponseListener<MarketIndex[]> handler) {
		// Returns nothing, so callers get no handle to the running task.
		new AbstractAsync<Void, MarketIndex[]>(handler) {
			@Override
			protected MarketIndex[] doInBackgroundImp(Void... params) throws Exception {
				return getMarketIndexes();
			}
		}.execute();
	}

	private static MarketIndex[] getMarketIndexes() throws Exception {
		String resourcePath = "investment/market/indexes";
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null, MarketIndex[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Gets all the securities for an index
	 * 
	 * @param handler
	 *            the instance that should have response delivered to
	 * @param index
	 *            index to get securities for
	 */
	public static void getMarketIndex(IResponseListener<MarketIndexContent> handler, final MarketIndex index) {
		new AbstractAsync<Void, MarketIndexContent>(handler) {
			@Override
			protected MarketIndexContent doInBackgroundImp(Void... params) throws Exception {
				return getMarketIndex(index);
			}
		}.execute();
	}

	private static MarketIndexContent getMarketIndex(MarketIndex index) throws Exception {
		// The index id is appended without URL encoding, e.g. "investment/market/indexes/<id>".
		String resourcePath = "investment/market/indexes/" + index.getId();
		return AbstractService.restApiGet(resourcePath, REST_API_VERSION_1, null,
				MarketIndexContent.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

}
