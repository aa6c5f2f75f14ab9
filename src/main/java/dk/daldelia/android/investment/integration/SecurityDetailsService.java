/*
 * Fetches two views of one market security from the REST API: its details and its extra details.
 * Each public method starts an AbstractAsync task at once that calls the matching private
 * synchronous fetch, and the result or error goes to the given listener. Both fetches address the
 * security by its URL-encoded getSdcIdentifier value, ask for JSON and pass a clearcache flag.
 * Details use API version 2 and extra details use version 3.
 */
package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SecurityDetailsService {

	/**
	 * Charset name handed to URLEncoder.encode.
	 */
	public static final String UTF_8 = "UTF-8";
	/**
	 * Ends with a slash, so the encoded identifier is appended directly as the next path segment.
	 */
	public static final String RESOURCE_INVESTMENT_MARKET_SECURITIES = "investment/market/securities/";

	private static final int VERSION_1 = 1;
	private static final int VERSION_2 = 2;
	private static final int VERSION_3 = 3;

	/**
	 * Gets the details for a security
	 * 
	 * @param handler
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, SecurityDetailsModel> getDetails(IResponseListener<SecurityDetailsModel> handler,
			final SecurityModel security, final boolean clearCache) {
		return new AbstractAsync<Void, SecurityDetailsModel>(handler) {
			@Override
			protected SecurityDetailsModel doInBackgroundImp(Void... params) throws Exception {
				return getDetails(security, clearCache);
			}
		}.execute();
	}

	private static SecurityDetailsModel getDetails(SecurityModel security, boolean clearCache) throws Exception {
		// URLEncoder turns a "/" in the identifier into "%2F" and a space into "+", so the
		// identifier stays a single path segment before "/details".
		String resourcePath = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(security.getSdcIdentifier(), UTF_8) + "/details";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		// String.valueOf sends the flag as the text "true" or "false".
		reqVariables.add("clearcache", String.valueOf(clearCache));
		return AbstractService.restApiGet(resourcePath, VERSION_2, reqVariables,
				SecurityDetailsModel.class, MediaType.APPLICATION_JSON);
	}

	/**
	 * Gets the extra details for a security
	 * 
	 * @param handler
	 *            the instance that should have response delivered to
	 */
	public static AsyncTaskWrapper<Void, SecurityExtraDetails> getExtraDetails(IResponseListener<SecurityExtraDetails> handler,
			final SecurityModel security, final boolean clearCache) {
		return new AbstractAsync<Void, SecurityExtraDetails>(handler) {
			@Override
			protected SecurityExtraDetails doInBackgroundImp(Void... params) throws Exception {
				return getExtraDetails(security, clearCache);
			}
		}.execute();
	}

	private static SecurityExtraDetails getExtraDetails(SecurityModel security, boolean clearCache) throws Exception {
		// Same path scheme as the details, ending in "/extra" instead.
		String resourcePath = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(security.getSdcIdentifier(), UTF_8) + "/extra";
		MultiValueMap<String, String> reqVariables = new LinkedMultiValueMap<String, String>();
		reqVariables.add("clearcache", String.valueOf(clearCache));
		// Extra details are served by API version 3, one above the details call.
		return AbstractService.restApiGet(resourcePath, VERSION_3, reqVariables, SecurityExtraDetails.class,
				MediaType.APPLICATION_JSON);
	}

}
