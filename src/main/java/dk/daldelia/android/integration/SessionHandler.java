package dk.daldelia.android.integration;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.enableapp.EnableAppKeystoreManager;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.util.MultiValueMap;

/**
 * Main class handling requests to server, including caching of session id
 * (cookie).
 * 
 */
public class SessionHandler implements Serializable {

	private static final long serialVersionUID = 1;
	private static final transient String TAG = SessionHandler.class.getSimpleName();

	protected static final String ACCEPT_LANGUAGE = "Accept-Language";
	private static final String HEADER_X_SDC_DEVICE_ID = "X-SDC-DEVICE-ID";
	protected static final String HEADER_X_SDC_CLIENT_TYPE = "X-SDC-CLIENT-TYPE";
	protected static final String CLIENT_TYPE_SMARTPHONE = "smartphone";
	protected static final String HEADER_X_SDC_LOCALE = "X-SDC-LOCALE";
	protected static final String HEADER_X_SDC_DEVICE_TOKEN = "X-SDC-DEVICE-TOKEN";
	protected static final String USER_AGENT = "User-Agent";
	private static final String ENCODING_SCHEME_ISO = "ISO-8859-1";
	private Enum<?> loginType = null;

	private Map<Enum<?>,Serializable> attributes = new HashMap<>();

	/**
	 * Zero means no request with a body has been recorded yet, and getTimeIdle then reports 0.
	 */
	private long dateLastServerRequest = 0l;
	private AppConfigurationModel appConfiguration;
	private final String baseUrl;
	private final URI uri;

	private CookieManager cookieManager;
	/**
	 * Constructor.
	 * 
	 * @param baseUrl
	 *            the base url for the web service
	 */
	public SessionHandler(String baseUrl) {
		this.baseUrl = baseUrl;
		URI baseUri = URI.create(baseUrl);
		// cookies cannot be stored for localhost, so a stand-in host is used
		this.uri = "localhost".equals(baseUri.getHost()) ? URI.create("http://bank.example") : baseUri;
		// A null store gives the default in-memory store. ACCEPT_ALL keeps cookies from any
		// domain. All cookies are kept under uri, not baseUrl.
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}
	public Enum<?> getLoginType() {
		return loginType;
	}

	/** Sets the loginType attribute. */
	public void setLoginType(Enum<?> loginType) {
		this.loginType = loginType;
	}

	/**
	 * The cast is unchecked: a caller expecting another type than was stored gets a
	 * ClassCastException where it uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T removeAttribute(Enum<?> name) {
		return (T)attributes.remove(name);
	}

	/**
	 * Gets a session attribute.
	 * 
	 * @param name
	 *            the attribute name
	 * @return the attribute
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getAttribute(Enum<?> name) {
		return (T)attributes.get(name);
	}

	/**
	 * Sets a session attribute.
	 * 
	 * @param name
	 *            the attribute name
	 * @param attribute
	 *            the attribute
	 */
	public <T extends Serializable> void setAttribute(Enum<?> name, T attribute) {
		attributes.put(name, attribute);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return Miliseconds since last serverRequest. Returns 0 if
	 * dateLastServerRequest has never been set.
	 */
	public long getTimeIdle() {
		long idle = getDateLastServerRequest();

		if (idle > 0l) {
			// Example: a last request at 1,000,000 ms and a current time of 1,090,000 ms give
			// 90,000 ms idle.
			idle = System.currentTimeMillis() - idle;
		} else {
			idle = 0l;
		}

		return idle;
	}

	/**
	 * @return allowed idle-time before session gets closed.
	 */
	public int getSessionTimeoutInMillies() {
		// The resource value is in minutes; for example, 5 becomes 300,000 ms.
		return MobilebankApplication.getMobilbankApplication().getResources().getInteger(R.integer.session_timeout) * 60 * 1000;
	}

	public boolean readyForPing() {
		// Never true before the first recorded request, because idle time is 0 until then.
		return getTimeIdle() > getSessionTimeoutInMillies();
	}

	public long getDateLastServerRequest() {
		return dateLastServerRequest;
	}

	protected void updateDateLastServerRequest() {
		dateLastServerRequest = System.currentTimeMillis();
	}

	private void invalidateSession() {
		dateLastServerRequest = 0l;
	}


    /**
     * The result has the shape "<app name> Android/<version name> (<model>; <codename> <release>;
     * <language>-<country>)".
     */
    public static String getUserAgent(){

        StringBuilder useragent = new StringBuilder();

        useragent.append(MobilebankConfiguration.getInstance().getApplicationName());
        useragent.append(" Android/");
        useragent.append(MobilebankConfiguration.getInstance().getVersionName());
        useragent.append(" (");
        useragent.append(android.os.Build.MODEL);
        useragent.append("; ");
        useragent.append(android.os.Build.VERSION.CODENAME);
        useragent.append(" ");
        useragent.append(android.os.Build.VERSION.RELEASE);
        useragent.append("; ");

        useragent.append(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
        useragent.append("-");
        useragent.append(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getCountry());
        useragent.append(")");

        return useragent.toString();
    }

    /**
	 * When the response has been retrieved from the server, the headers are
	 * examined for session id cookie and idle time update.
	 * 
	 * @param body
	 *            the response of the query.
	 * @param headers
	 *            the response headers of the query.
	 * @param returnType
	 *            the type of result
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public <T> T doWithResponse(String body, HttpHeaders headers, Class<T> returnType) throws IOException {
		// Cookies are stored before the empty-body check, so Set-Cookie headers on empty responses
		// are kept too.
		cookieManager.put(uri, headers);
		body = doWithResponseBody(body, headers);
		// Trim the String prior to work to loose any whitespace at start or end
		body = body == null ? null : body.trim();
		// Null, empty or whitespace-only bodies return null and leave the idle timer unchanged.
		if (TextUtils.isEmpty(body)) {
			// no content in the response, do nothing with date of last server
			// request
			return null;
		}
		// Only responses with content reset the idle timer, so readyForPing measures time since
		// the last non-empty response.
		updateDateLastServerRequest();
		return ObjectMapperUtils.getObjectMapper().readValue(body, returnType);
	}

	private String getCookieName() {

		return MobilebankConfiguration.getInstance().getDETACTCookieName();

	}

	/**
	 * Package-private hook for rewriting the body before it is trimmed and parsed. By default the
	 * body is returned unchanged.
	 */
	String doWithResponseBody(String body, HttpHeaders headers) {
		return body;
	}

	public void doWithHeaders(HttpHeaders headers) throws IOException{
		// Stored cookies for uri are copied into the outgoing headers before the custom headers
		// are added.
		Map<String, List<String>> cookieMap = cookieManager.get(uri, headers);
		headers.putAll(cookieMap);

		// When the configured cookie name is not among the stored cookies, that cookie is added to
		// this request. It is also stored through addCookie, so later requests get it from the
		// cookie manager.
		if (cookieMap == null || (cookieMap != null && !cookieMap.toString().contains(getCookieName()))) {
			Log.d(TAG, "Adding " + getCookieName() + " cookie");
			headers.add("Cookie", getCookieName() +"="+MobilebankApplication.getDeviceId_2());
			addCookie(getCookieName() +"="+MobilebankApplication.getDeviceId_2());
		}

		// A device token is only sent once the app is enabled. If signing fails, the header value
		// is the empty string.
		if (EnableAppKeystoreManager.isAppEnabled()) {
			headers.add(HEADER_X_SDC_DEVICE_TOKEN, getDeviceToken());
		}

		headers.add(HEADER_X_SDC_LOCALE, MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.toString());
		headers.add(HEADER_X_SDC_CLIENT_TYPE, CLIENT_TYPE_SMARTPHONE);
		headers.add(HEADER_X_SDC_DEVICE_ID, MobilebankApplication.getDeviceId_2());
		headers.add(ACCEPT_LANGUAGE, MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
		headers.add(USER_AGENT, getUserAgent());
		// The list is copied so it can be extended. gzip is added only if absent, so repeated
		// calls do not duplicate it.
		List<ContentCodingType> acceptableCodings = headers.getAcceptEncoding();
		acceptableCodings = (null == acceptableCodings ? new ArrayList<ContentCodingType>() : new ArrayList<ContentCodingType>(acceptableCodings));
		if (!acceptableCodings.contains(ContentCodingType.GZIP)) {
			acceptableCodings.add(ContentCodingType.GZIP);
		}
		headers.setAcceptEncoding(acceptableCodings);

	}

	public void resetCookies(){
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}

	/**
	 * Each ';'-separated part, trimmed, becomes its own Set-Cookie value for uri. A failure to
	 * store is logged, not thrown.
	 */
	public void addCookie(String cookie) {

		Log.d(TAG, "Adding cookie");

        List<String> myCookies = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(cookie, ";");
        while (st.hasMoreTokens()) {
        	String currentCookie = st.nextToken().trim();
        	Log.d(TAG, "A cookie part added");
            myCookies.add(currentCookie);
        }

		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Set-Cookie", myCookies );

		try {
			cookieManager.put(uri, headers);
		} catch (IOException e) {
			Log.e(TAG, "Error adding a cookie in CookieManager");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Headers are built through AbstractService.getSessionHandler(), which also adds the
	 * configured cookie. Each ';'-separated part is then set in the WebView cookie store under
	 * uri.
	 */
	public void synchronizeCookiesWithWebView() {
		HttpHeaders headers = new HttpHeaders();

		try {
			AbstractService.getSessionHandler().doWithHeaders(headers);
		} catch (IOException e) {
			Log.e(TAG,"LoginFragmentNO - Getting cookies failed",e);
		}

		// Spring HttpHeaders matches names case-insensitively, so the lowercase name finds the
		// "Cookie" entries.
		List<String> cookies = headers.get("cookie");
		Log.d(TAG, "Number of cookies in sessionHandler.cookies: "+(cookies == null ? 0 : cookies.size()));

		if (cookies != null && cookies.size() > 0) {

			for (String currentCookie : cookies) {
				Log.d(TAG, "Synchronizing a cookie");
				StringTokenizer st = new StringTokenizer(currentCookie,
						";");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					android.webkit.CookieManager.getInstance().setCookie(uri.toString(), token);
				}
			}
		}
	}

	/**
     * Performs any necessary actions on the given params.
     *
     * @param body    the message body, can be replaced or modified as necessary
     * @param type    the type of objects in the {@code body} map
     * @throws Exception in case of errors
     */
	public <T> void doWithHeadersAndParameters(HttpHeaders headers, MultiValueMap<String, String> body, Class<T> type) throws Exception {
		doWithHeaders(headers);
	}

    /**
     * Performs any necessary actions on the given params.
     *
     * @param request the request
     * @param body    the message body, can be replaced or modified as necessary
     * @param type    the type of objects in the {@code body} map
     * @throws Exception in case of errors
     */
	public <T> void doWithRequestBody(ClientHttpRequest request, MultiValueMap<String, String> body, Class<T> type) throws Exception {
		// Headers are prepared before anything is written to the body. The body is written as a
		// query string, e.g. {a=[1,2]} becomes "a=1&a=2". Nothing is written for a null or empty
		// map.
		doWithHeadersAndParameters(request.getHeaders(), body, type);
		if (body != null && body.size() > 0) {
			Uri.Builder builder = new Uri.Builder();
			for (Map.Entry<String, List<String>> bodyePart : body.entrySet()) {
				for (String part : bodyePart.getValue()) {
					builder.appendQueryParameter(encode(bodyePart.getKey()), encode(part));					
				}
			}
			String string = builder.build().getQuery();
			request.getBody().write(string.getBytes());
		}
	}

	private String encode(String string) throws Exception {
		// Null passes through unchanged.
		return string ==  null ? string : URLEncoder.encode(string, ENCODING_SCHEME_ISO);
	}
	public boolean isLoggedIn() {

		// Logged-in state depends only on whether the AGREEMENTS attribute is present.
		return getAttribute(SessionKey.AGREEMENTS) != null;

	}

	/**
	 * Returns false if the amount exceeds the max payment limit of the app
	 * configuration. Otherwise, if a maxPaymentAmount has been set on the bank
	 * configuration, returns true if the amount is equal to or below that value.
	 * If a maxPaymentAmount has NOT been set, this method returns true.
	 */
	public boolean validateAmount(long amount) {
        //check app configuration payment limit first
		if (appConfiguration != null && appConfiguration.getMaxPaymentLimit() != null && amount > appConfiguration.getMaxPaymentLimit().getValue()) {
			return false;
		}

		//check bank configuration maximum payment amount
		Amount maxPaymentAmount = getBankConfiguration().getMaxPaymentAmount();

		if (maxPaymentAmount == null) {
			return true;
		}

		long maxAmount = -1l;

		if (maxPaymentAmount != null) {
			maxAmount = maxPaymentAmount.getValue();
		}

		// A negative bank limit counts as no limit. With a limit of 10,000, an amount of 10,000
		// passes and 10,001 fails.
		return maxAmount < 0l || maxAmount >= amount;
	}

	public boolean validateAmount(Amount amount) {
		// A null amount is always rejected.
		if (amount == null) {
			return false;
		}
		return validateAmount(amount.getValue());
	}

	public AppConfigurationModel getAppConfiguration() {
		return appConfiguration;
	}

	public void setAppConfiguration(AppConfigurationModel appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

	public boolean hasUserEnabledSpendingOverview() {
		// Defaults to true when the preference has never been set.
		return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.userEnabledSpendingOverview, true);
	}

	public void setUserEnabledSpendingOverview(final boolean setting) {
		PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {

			@Override
			public void edit(SharedPreferences.Editor editor) {
				editor.putBoolean(PreferenceUtils.PreferenceKeys.userEnabledSpendingOverview.name(), setting);
			}
		});
	}

	private BankConfiguration getBankConfiguration() {
		return MobilebankConfiguration.getInstance();
	}

    /**
     * Signs a JSON body of device id and challenge with the keystore private key. Any failure is
     * logged and yields an empty string, which is still sent as the header value.
     */
    private String getDeviceToken() {
        try {
            EnableAppKeystoreManager keystoreManager = new EnableAppKeystoreManager();
            Map<String, Object> jsonBody = new HashMap<>();
            jsonBody.put("device_id", MobilebankApplication.getDeviceId_2());
            jsonBody.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());
            return AbstractService.getSignedJsonWebToken(jsonBody, keystoreManager.getPrivateKey());
        } catch (Exception e) {
            Log.d(TAG+" getDeviceToken", e.toString());
            return "";
        }
    }
}
