/*
 * Fetches the price history of one security for a given period as an array of DataPoint values.
 * getHistory starts an AbstractAsync task on AsyncTask.THREAD_POOL_EXECUTOR, which calls the
 * private fetch and sends its result to the listener. The fetch puts the URL-encoded security id
 * into the path and the period into a query value, and asks API version 1 for JSON.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.DataPoint;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SecurityHistoryService {

	public static final String UTF_8 = "UTF-8";
	public static final String RESOURCE_INVESTMENT_MARKET_SECURITIES = "investment/market/securities/";

	private static final int VERSION_1 = 1;

	/**
	 * Gets the history for a security
	 * 
	 * @param handler
	 *            the instance that should have response delivered to
	 * @param period
	 *            time frame for the history
	 */
	public static AsyncTaskWrapper<Void, DataPoint[]> getHistory(IResponseListener<DataPoint[]> handler,
			final SecurityModel security, final Integer period) {
		return new AbstractAsync<Void, DataPoint[]>(handler) {
			@Override
			protected DataPoint[] doInBackgroundImp(Void... params) throws Exception {
				// Addresses the security by getId, not by the SDC identifier that the details
				// calls use.
				return getHistory(security.getId(), period);
			}
		}.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static DataPoint[] getHistory(String securityId, Integer period) throws Exception {
		String resourcePath = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(securityId, UTF_8) + "/history";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		List<String> values = new ArrayList<String>();
		// String.valueOf of a null Integer gives "null", so a missing period is sent as that text.
		values.add(String.valueOf(period));
		// put replaces any values under "period" with this one-element list.
		reqVariables.put("period", values);

		return AbstractService.restApiGet(resourcePath, VERSION_1, reqVariables, DataPoint[].class, MediaType.APPLICATION_JSON);
	}

}
