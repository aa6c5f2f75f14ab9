/*
 * Sends the app's REST calls and turns server replies into typed objects or exceptions. The base
 * URL and the shared SessionHandler come from one process-wide instance that is created on first
 * use. Query-style calls (GET/DELETE) put their parameters in the URL. JSON calls write a
 * serialized body through a RequestCallback, and multipart calls post a form map. Every body comes
 * back as a String and is handed to the SessionHandler, which maps it to the requested class.
 * Error statuses go through RestApiResponseErrorHandler, which turns some of them into the app's
 * own exceptions before Spring's default handling runs. Amount formatting, JWT signing and a plain
 * byte download are also offered here.
 */
package dk.daldelia.android.integration;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.responses.Response;
import dk.daldelia.android.responses.RestApiError;
import dk.daldelia.android.util.ObjectMapperUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractService {
    /**
     * mapResponseObject returns null for any status at or above this. For example, a 404 that gets
     * past the error handler is mapped to null, and the last-request time is still updated.
     */
    public static final int MIN_HTTP_STATUS_ERROR_CODE = 400;
    /**
     * The error handler reads these headers. The action code only matters on a 207. The two
     * boolean flags become constructor arguments of RestApiErrorException. The encoded message is
     * Base64 text decoded as UTF-8.
     */
    private static final String HEADER_X_SDC_ACTION_CODE = "X-SDC-ACTION-CODE";
    private static final String HEADER_X_SDC_ERROR_IS_CLEAR_CACHE = "X-SDC-ERROR-IS_CLEAR_CACHE";
    private static final String HEADER_X_SDC_ERROR_IS_RETRY = "X-SDC-ERROR-IS-RETRY";
    private static final String HEADER_X_SDC_ERROR_MESSAGE_ENCODED = "X-SDC-ERROR-MESSAGE-ENCODED";
    /**
     * Query calls send this header only when version > 0. JSON and multipart calls always send it.
     */
    private static final String HEADER_X_API_VERSION = "X-SDC-API-VERSION";

    private static final String TAG = AbstractService.class.getSimpleName();

    /**
     * The handler has no fields, so one instance serves every RestTemplate built below.
     */
    private static final RestApiResponseErrorHandler RESPONSE_ERROR_HANDLER = new RestApiResponseErrorHandler();
    /**
     * 2 * 60 * 1000 = 120000 ms, a two-minute read timeout. If it expires during exchangeJson, the
     * call becomes NetworkErrorTimeout or NetworkErrorTransactionTimeout.
     */
    private static final int READ_TIMEOUT_MILLIES = 2 * 60 * 1000;
    /**
     * Every template and the raw get(String) share this factory, so the read timeout set in the
     * static block applies to all of them. No connect timeout is set here.
     */
    private static final SimpleClientHttpRequestFactory clientHttpRequestFactory = new PinningClientHttpRequestFactory();
    private static DecimalFormat amountFormatter;

    static {
        // Danish symbols make the decimal separator a comma. The pattern has no grouping, so
        // thousands are not separated.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("da", "DK"));

        // "#0.00" always prints two decimals and at least one integer digit. For example, 0.5
        // prints as "0,50".
        amountFormatter = new DecimalFormat("#0.00");
        amountFormatter.setDecimalFormatSymbols(symbols);
        // This must run before any request is created, which the static initializer guarantees.
        clientHttpRequestFactory.setReadTimeout(READ_TIMEOUT_MILLIES);

    }

    /**
     * Holds the single SessionHandler. Both accessors are synchronized on the class, so two
     * threads racing on first use still get the same instance.
     */
    private static class SessionHandlerProvider {
        private static SessionHandler sessionHandler = null;

        public static synchronized SessionHandler getSessionHandler() {
            if (sessionHandler == null) {
                // A new handler is created here on first use, and again after
                // invalidateSessionHandler has cleared the field.
                sessionHandler = MobilebankConfiguration.getInstance().createNewSessionHandler();
            }
            return sessionHandler;
        }

        public static synchronized void setSessionHandler(SessionHandler sessionHandler) {
            SessionHandlerProvider.sessionHandler = sessionHandler;
        }
    }

    /**
     * Takes the amount in hundredths. For example, 123456 gives 1234.56, printed as "1234,56", and
     * -5 gives "-0,05".
     */
    public static String formatAmount(long amount) {
        return amountFormatter.format(amount / 100.0);
    }

    public static SessionHandler getSessionHandler() {
        return SessionHandlerProvider.getSessionHandler();
    }

    public static void setSessionHandler(SessionHandler sessionHandler) {
        SessionHandlerProvider.setSessionHandler(sessionHandler);
    }

    /**
     * Clearing the field makes the next getSessionHandler call create a fresh handler from
     * MobilebankConfiguration.
     */
    public static void invalidateSessionHandler() {
        setSessionHandler(null);
    }

    /**
     * Replaces the default converter list with only a form converter and a String converter. This
     * is enough to write URL-encoded or multipart maps and to read the reply as a String.
     */
    private static RestTemplate getRestTemplateForms() {
        RestTemplate retVal = new RestTemplate(clientHttpRequestFactory);
        List<HttpMessageConverter<?>> httpMessageConverters = new ArrayList<>();
        httpMessageConverters.add(new FormHttpMessageConverter());
        httpMessageConverters.add(new StringHttpMessageConverter());
        retVal.setMessageConverters(httpMessageConverters);
        retVal.setErrorHandler(RESPONSE_ERROR_HANDLER);
        return retVal;
    }

    /**
     * Keeps Spring's default converters and appends one more String converter. Replies are still
     * always read as String.class and mapped by the SessionHandler.
     */
    private static RestTemplate getRestTemplateJson() {
        RestTemplate retVal = new RestTemplate(clientHttpRequestFactory);
        retVal.getMessageConverters().add(new StringHttpMessageConverter());
        retVal.setErrorHandler(RESPONSE_ERROR_HANDLER);
        return retVal;
    }

    /**
     * Compares by reference, so callers must pass the MediaType constants themselves. An equal
     * instance parsed from a string falls through to the IllegalStateException.
     */
    private static RestTemplate getRestTemplate(MediaType contentType) {
        if (contentType == MediaType.APPLICATION_FORM_URLENCODED) {
            return getRestTemplateForms();
        } else if (contentType == MediaType.APPLICATION_JSON) {
            return getRestTemplateJson();
        } else if (contentType == MediaType.MULTIPART_FORM_DATA) {
            return getRestTemplateForms();
        }
        throw new IllegalStateException("Unhandled content type.");
    }

    /**
     * Returns null for an error status or an empty body, and only records the request time in that
     * case. Otherwise the SessionHandler maps the JSON to clazz.
     */
    private static <T> T mapResponseObject(SessionHandler sessionHandler, String jsonBody, int httpStatus, HttpHeaders headers, Class<T> clazz) throws Exception {

        // A null body and "" are treated the same.
        boolean jsonBodyIsEmptyWhichHappensForContentTypeVoid = (jsonBody == null) || jsonBody.isEmpty();

        // The whole body is logged only when INFO logging is enabled for TAG.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, jsonBodyIsEmptyWhichHappensForContentTypeVoid ? "empty response body" : jsonBody);
        }

        if (httpStatus >= MIN_HTTP_STATUS_ERROR_CODE || jsonBodyIsEmptyWhichHappensForContentTypeVoid) {
            sessionHandler.updateDateLastServerRequest();
            return null;
        } else {
            return sessionHandler.doWithResponse(jsonBody, headers, clazz);
        }
    }

    /**
     * Adapts a ResponseEntity to the String-based mapping path.
     */
    private static <T> T mapResponseObject(SessionHandler sessionHandler, ResponseEntity<String> response, Class<T> clazz) throws Exception {
        return createRestApiResponse(sessionHandler, response.getBody(), response.getHeaders(), response.getStatusCode().value(), clazz);
    }

    /**
     * Sends a GET with the parameters as a query string, using the current SessionHandler. ping
     * relies on this path.
     */
    @Deprecated
    public static <T> T get(final String servicePath, MultiValueMap<String, String> parameters, final Class<T> clazz, MediaType contentType) throws Exception {
        // The unversioned API: version 0 sends no version header.
        return exchangeParametersOnly(SessionHandlerProvider.getSessionHandler(), servicePath, 0, parameters, clazz, contentType, HttpMethod.GET);
    }

    /**
     * Always uses GET, through the five-argument overload.
     */
    public static <T> T restApiGet(final String servicePath, final int version, MultiValueMap<String, String> parameters, final Class<T> clazz, MediaType contentType) throws Exception {
        return exchangeParametersOnly(servicePath, version, parameters, clazz, contentType);
    }

    /**
     * Sends a DELETE with no body. Any parameters go into the query string.
     */
    public static <T> T restApiDelete(final String servicePath, final int version, MultiValueMap<String, String> parameters, final Class<T> clazz, MediaType contentType) throws Exception {
        return exchangeParametersOnly(SessionHandlerProvider.getSessionHandler(), servicePath, version, parameters, clazz, contentType, HttpMethod.DELETE);
    }

    private static <T> T exchangeParametersOnly(final String servicePath, final int version, MultiValueMap<String, String> parameters, final Class<T> clazz, MediaType contentType) throws Exception {
        return exchangeParametersOnly(SessionHandlerProvider.getSessionHandler(), servicePath, version, parameters, clazz, contentType, HttpMethod.GET);
    }

    /**
     * Builds headers, lets the SessionHandler add headers and parameters, and only then builds the
     * URL. This order means parameters the handler adds still end up in the query string. The
     * reply body is read as a String and mapped to clazz.
     */
    private static <T> T exchangeParametersOnly(final SessionHandler sessionHandler, final String servicePath, final int version, MultiValueMap<String, String> parameters, final Class<T> clazz, MediaType contentType, HttpMethod httpMethod) throws Exception {
        String baseURL = sessionHandler.getBaseUrl();

        // An empty map lets the handler add entries and makes buildURL return "" when nothing is
        // added.
        if (parameters == null) {
            parameters = new LinkedMultiValueMap<>();
        }

        HttpHeaders headers = new HttpHeaders();
        if (MediaType.APPLICATION_JSON == contentType) {
            // JSON gets a literal header value so the charset is stated explicitly. Other types
            // use the MediaType as given.
            headers.add("Content-Type", "application/json; charset=UTF-8");
        } else {
            headers.setContentType(contentType);
        }
        // A version of 0, as used by the deprecated get, sends no version header.
        if (version > 0) {
            headers.add(HEADER_X_API_VERSION, String.valueOf(version));
        }
        sessionHandler.doWithHeadersAndParameters(headers, parameters, clazz);
        // The entity carries headers only. Query calls never send a body.
        HttpEntity<String> request = new HttpEntity<>(headers);
        String path = baseURL + servicePath + buildURL(parameters);
        // The template's error handler may throw before mapResponseObject is reached.
        return mapResponseObject(sessionHandler, getRestTemplate(contentType).exchange(URI.create(path), httpMethod, request, String.class), clazz);
    }

    /**
     * Sends only the first value of each key, in the map's key order. Keys and values are
     * form-encoded in ISO-8859-1, so a space becomes "+". For example, {a:["x y"], b:["1","2"]}
     * gives "?a=x+y&b=1". The first value of each key must not be null, because URLEncoder.encode
     * throws NullPointerException for it.
     */
    private static String buildURL(MultiValueMap<String, String> parameters) throws UnsupportedEncodingException {
        if (parameters.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder("");
        for (String key : parameters.keySet()) {
            // The first pair opens the query with "?", and each later pair is joined with "&".
            builder.append(builder.length() == 0 ? "?" : "&");
            builder.append(URLEncoder.encode(key, "ISO-8859-1"));
            builder.append("=");
            builder.append(URLEncoder.encode(parameters.getFirst(key), "ISO-8859-1"));
        }

        return builder.toString();

    }

    /**
     * Calls the version-1 logout endpoint with a null target class. The result is discarded.
     */
    public static void logout(SessionHandler sessionHandler) throws Exception {
        exchangeParametersOnly(sessionHandler, "logon/logout", 1, null, null, MediaType.APPLICATION_FORM_URLENCODED, HttpMethod.GET);
    }

    /**
     * isTransaction only chooses which timeout exception a read timeout turns into.
     */
    public static <T> T restApiPostJson(final String servicePath, final int version, final Object json, final Class<T> clazz, boolean isTransaction) throws Exception {
        return exchangeJson(servicePath, version, json, null, clazz, HttpMethod.POST, isTransaction);
    }

    public static <T> T restApiPostJson(final String servicePath, final int version, final Object json, final MultiValueMap<String, String> additionalHeaders, final Class<T> clazz, boolean isTransaction) throws Exception {
        return exchangeJson(servicePath, version, json, additionalHeaders, clazz, HttpMethod.POST, isTransaction);
    }

    public static <T> T restApiPutJson(final String servicePath, final int version, final Object json, final Class<T> clazz, boolean isTransaction) throws Exception {
        return exchangeJson(servicePath, version, json, null, clazz, HttpMethod.PUT, isTransaction);
    }

    public static <T> T restApiPostMultipart(final String servicePath, final int version, final MultiValueMap<String, Object> multiValueMap, final Class<T> clazz, boolean isTransaction) throws Exception {
        return exchangeMultipartFormData(servicePath, version, multiValueMap, clazz, HttpMethod.POST, isTransaction);
    }

    /**
     * The parameters go into the path as a query string, and the json object goes into the body.
     * With null parameters the path is left unchanged.
     */
    public static <T> T restApiPutJson(final String servicePath, final int version, final Object json, final MultiValueMap<String, String> parameters, final Class<T> clazz, boolean isTransaction) throws Exception {
        final String servicePathParametrized = (parameters != null) ? servicePath + buildURL(parameters) : servicePath;
        return exchangeJson(servicePathParametrized, version, json, null, clazz, HttpMethod.PUT, isTransaction);
    }


    /**
     * The Content-Type, Accept-Charset and version headers are set first, and then the
     * SessionHandler adds its own headers. A null or Void class returns null without reading the
     * reply. Otherwise the String body is mapped like the other calls.
     */
    private static <T> T exchangeMultipartFormData(final String servicePath, final int version, final MultiValueMap<String, Object> parameters, final Class<T> clazz, HttpMethod httpMethod, boolean isTransaction) throws Exception {

        final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();
        final String path = sessionHandler.getBaseUrl() + servicePath;

        RestTemplate restTemplate = getRestTemplate(MediaType.MULTIPART_FORM_DATA);
        // setup header
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Asks for a UTF-8 reply.
        headers.setAcceptCharset(Arrays.asList(Charset.forName("UTF-8")));
        headers.add(HEADER_X_API_VERSION, String.valueOf(version));
        // The multipart path lets the handler add headers only, not parameters.
        sessionHandler.doWithHeaders(headers);
        // setup entity
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(parameters, headers);
        // request
        ResponseEntity<String> response = restTemplate.exchange(path, HttpMethod.POST, request, String.class);
        // response handling
        if (Void.class.equals(clazz) || clazz == null) {
            return null;
        } else {
            // The template returns the body as a String, which is mapped to clazz here. A null
            // body becomes "", which mapResponseObject turns into null.
            Object body = response.getBody();
            String jsonBody = body != null ? body.toString() : "";
            return createRestApiResponse(sessionHandler, jsonBody, response.getHeaders(), response.getStatusCode().value(), clazz);
        }
    }


    /**
     * Uses execute with a callback so headers and body are written straight into the outgoing
     * request. The extractor reads the stream and maps it to clazz. A read timeout is turned into
     * the app's own timeout exception, and other access failures are rethrown unchanged.
     */
    private static <T> T exchangeJson(final String servicePath, final int version, final Object json, final MultiValueMap<String, String> additionalHeaders, final Class<T> clazz, HttpMethod httpMethod, boolean isTransaction) throws Exception {

        final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();
        final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();

        try {
            return getRestTemplateJson().execute(sessionHandler.getBaseUrl() + servicePath, httpMethod, new RequestCallback() {
                @Override
                public void doWithRequest(final ClientHttpRequest request) throws IOException {
                    try {
                        // The handler goes first, and the JSON Content-Type and version header are
                        // then appended. add does not replace any value the handler set.
                        sessionHandler.doWithHeadersAndParameters(request.getHeaders(), parameters, clazz);
                        request.getHeaders().add("Content-Type", "application/json; charset=UTF-8");
                        request.getHeaders().add(HEADER_X_API_VERSION, String.valueOf(version));

                        if (additionalHeaders != null) {
                            for (String additionalHeaderKey : additionalHeaders.keySet()) {
                                // Only the first value of each additional header is sent.
                                request.getHeaders().add(additionalHeaderKey, additionalHeaders.getFirst(additionalHeaderKey));
                            }
                        }
                        if (json != null) {
                            // String.getBytes() uses the platform default charset, which is UTF-8
                            // on Android. This matches the declared charset.
                            request.getBody().write(processRequestDetailsJSON(json).getBytes());
                        }
                    } catch (Exception e) {
                        // The callback may only throw IOException, so any failure is wrapped.
                        // RestTemplate then reports it as a ResourceAccessException whose cause is
                        // not a SocketTimeoutException, so the catch below rethrows it.
                        throw new IOException(e);
                    }
                }

            }, new ResponseExtractor<T>() {
                @Override
                public T extractData(ClientHttpResponse response) throws IOException {
                    try {
                        return createRestApiResponse(sessionHandler, response, clazz);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            });
        } catch (ResourceAccessException e) {
            // only read timeouts are mapped to the app's own timeout errors
            if (!(e.getCause() instanceof SocketTimeoutException)) {
                throw e;
            }
            // A timed-out transaction gets its own exception type, so callers can tell that the
            // outcome is unknown.
            if (isTransaction) {
                throw new NetworkErrorTransactionTimeout();
            }
            throw new NetworkErrorTimeout();
        }

    }

    /**
     * A thin wrapper that both the stream path and the String path go through.
     */
    private static <T> T createRestApiResponse(SessionHandler sessionHandler, String jsonBody, HttpHeaders headers, int httpStatus, Class<T> clazz) throws Exception {
        return mapResponseObject(sessionHandler, jsonBody, httpStatus, headers, clazz);
    }

    private static <T> T createRestApiResponse(SessionHandler sessionHandler, ClientHttpResponse clientHttpResponse, Class<T> clazz) throws Exception {
        // A null or Void class returns null before the body stream is touched, so the reply body
        // is never read or logged.
        if (Void.class.equals(clazz) || clazz == null) {
            return null;
        } else {
            String jsonBody = convertStreamToString(clientHttpResponse.getBody());
            return createRestApiResponse(sessionHandler, jsonBody, clientHttpResponse.getHeaders(), clientHttpResponse.getStatusCode().value(), clazz);
        }
    }

    /**
     * Serializes the object with the mapper from ObjectMapperUtils, first setting its date format.
     * A null object gives "".
     */
    private static String processRequestDetailsJSON(Object requestDetails) throws IOException {
        String jsonRequest;

        if (requestDetails != null) {
            ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();
            // The pattern has no zone. SimpleDateFormat writes dates in the device's default time
            // zone, to whole seconds.
            objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()));

            StringWriter writer = new StringWriter();
            objectMapper.writeValue(writer, requestDetails);
            jsonRequest = writer.toString();
        } else {
            jsonRequest = "";
        }

        return jsonRequest;

    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks and closes the stream even if reading
     * fails. A null stream gives "".
     */
    public static String convertStreamToString(InputStream is) throws IOException {

        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    public static Response ping() throws Exception {
        // Returns null without a request while the SessionHandler reports it is not ready.
        if (!SessionHandlerProvider.getSessionHandler().readyForPing()) {
            return null;
        }

        return get("ping.json", null, Response.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Builds a compact JWT from the claims with an issued-at time of now. The signature algorithm
     * is chosen from the key's algorithm name: "RSA" gives RS256, "EC" gives ES256, and any other
     * name gives NONE.
     */
    public static String getSignedJsonWebToken(final Map<String, Object> claims, final PrivateKey privateKey) {
        final SignatureAlgorithm signatureAlgorithm;
        switch (privateKey.getAlgorithm()) {
            case "RSA":
                signatureAlgorithm = SignatureAlgorithm.RS256;
                break;
            case "EC":
                signatureAlgorithm = SignatureAlgorithm.ES256;
                break;
            default:
                signatureAlgorithm = SignatureAlgorithm.NONE;
                break;
        }
        return Jwts.builder().setClaims(claims).setIssuedAt(new Date()).signWith(signatureAlgorithm, privateKey).compact();
    }

    /**
     * Adds 207 to the statuses treated as errors. Spring's default handler treats 207 as a
     * success.
     */
    private static class RestApiResponseErrorHandler extends DefaultResponseErrorHandler {

        @Override
        public boolean hasError(ClientHttpResponse response) throws IOException {
            return (response.getStatusCode() == HttpStatus.MULTI_STATUS || super.hasError(response));
        }

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            switch (response.getStatusCode()) {
                // The body is mapped to a map, and each value's toString is joined with newlines.
                // For example, {"amount":["too high"]} becomes "[too high]\n". All three flags are
                // false.
                case BAD_REQUEST: {
                    final HttpHeaders httpHeaders = response.getHeaders();
                    final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();
                    final Map<String, List<String>> messageMap = sessionHandler.doWithResponse(convertStreamToString(response.getBody()), httpHeaders, HashMap.class);
                    StringBuilder sb = new StringBuilder();
                    for (Object val : messageMap.values()) {
                        sb.append(val.toString()).append("\n");
                    }
                    throw new RestApiErrorException(sb.toString(), false, false, false, response.getStatusCode());
                }
                // The message comes from the RestApiError body. If that message is empty, it falls
                // back to the Base64 header. Boolean.parseBoolean makes a flag true only for
                // "true" in any case, and a missing header means false.
                case UNAUTHORIZED:
                case REQUEST_TIMEOUT:
                case FORBIDDEN: {
                    final HttpHeaders httpHeaders = response.getHeaders();
                    final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();

                    RestApiError restApiError = sessionHandler.doWithResponse(convertStreamToString(response.getBody()), httpHeaders, RestApiError.class);
                    String errorMessage = restApiError != null ? restApiError.getMsg() : null;

                    List<String> clearCache = httpHeaders.get(HEADER_X_SDC_ERROR_IS_CLEAR_CACHE);
                    boolean isClearCacheFlag = (clearCache != null && clearCache.size() > 0) ? Boolean.parseBoolean(clearCache.get(0)) : false;
                    List<String> retryList = httpHeaders.get(HEADER_X_SDC_ERROR_IS_RETRY);
                    boolean isRetry = (retryList != null && retryList.size() > 0) ? Boolean.parseBoolean(retryList.get(0)) : false;
                    List<String> messageBase64EncodedList = httpHeaders.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);

                    if (TextUtils.isEmpty(errorMessage) && messageBase64EncodedList != null && messageBase64EncodedList.size() > 0) {
                        errorMessage = new String(Base64.decode(messageBase64EncodedList.get(0), Base64.DEFAULT), StandardCharsets.UTF_8);
                    }

                    throw new RestApiErrorException(errorMessage, isClearCacheFlag, isRetry, false, response.getStatusCode());
                }
                // The message comes only from the encoded header. With no message this case
                // breaks, and the response goes on to Spring's default handling below.
                case INTERNAL_SERVER_ERROR: {
                    HttpHeaders httpHeaders = response.getHeaders();

                    List<String> messageBase64EncodedList = httpHeaders.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);
                    String errorMessage = "";
                    if (messageBase64EncodedList != null && messageBase64EncodedList.size() > 0) {
                        errorMessage = new String(Base64.decode(messageBase64EncodedList.get(0), Base64.DEFAULT), StandardCharsets.UTF_8);
                    }
                    List<String> clearCache = httpHeaders.get(HEADER_X_SDC_ERROR_IS_CLEAR_CACHE);
                    boolean isClearCacheFlag = (clearCache != null && clearCache.size() > 0) ? Boolean.parseBoolean(clearCache.get(0)) : false;

                    List<String> retryList = httpHeaders.get(HEADER_X_SDC_ERROR_IS_RETRY);
                    boolean isRetry = (retryList != null && retryList.size() > 0) ? Boolean.parseBoolean(retryList.get(0)) : false;

                    if (!TextUtils.isEmpty(errorMessage)) {
                        throw new RestApiErrorException(errorMessage, isClearCacheFlag, isRetry, false);
                    }
                    break;

                }
                // Only a 207 carrying an action code throws RestApiException, with the raw body
                // and the decoded message. Without that header it is passed on to the default
                // handling.
                case MULTI_STATUS: {
                    HttpHeaders httpHeaders = response.getHeaders();

                    List<String> list = httpHeaders.get(HEADER_X_SDC_ACTION_CODE);

                    if (list != null && list.size() > 0) {
                        String actionCode = list.get(0);

                        // The "\\A" delimiter makes the whole stream one token. An empty stream
                        // gives "".
                        Scanner scanner = new Scanner(response.getBody(), "UTF-8").useDelimiter("\\A");
                        String body = scanner.hasNext() ? scanner.next() : "";

                        List<String> messageBase64EncodedList = httpHeaders.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);
                        String message = "";
                        if (messageBase64EncodedList != null && messageBase64EncodedList.size() > 0) {
                            message = new String(Base64.decode(messageBase64EncodedList.get(0), Base64.DEFAULT), StandardCharsets.UTF_8);
                        }

                        throw new RestApiException(actionCode, httpHeaders, body, message);
                    }
                    break;
                }
                default:
                    break;
            }
            // This is reached by the default branch, by a 500 without a message and by a 207
            // without an action code.
            super.handleError(response);
        }
    }

    /**
     * Downloads the URL with a bare request from the shared factory. It skips the templates, the
     * error handler and the SessionHandler, so no session headers are sent and error statuses are
     * not turned into exceptions. The response is closed after its body has been copied.
     */
    public static byte[] get(String url) throws Exception {
        ClientHttpRequest clientHttpRequest = clientHttpRequestFactory.createRequest(URI.create(url), HttpMethod.GET);
        ClientHttpResponse response = clientHttpRequest.execute();
        InputStream body = response.getBody();
        byte[] result = body != null ? FileCopyUtils.copyToByteArray(body) : null;

        Log.d(TAG, result.toString());
        response.close();
        return result;
    }
}
