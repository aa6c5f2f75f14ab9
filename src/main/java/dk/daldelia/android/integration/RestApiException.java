/*
 * Unchecked exception that holds the raw details of a failed API call: an exception name, an
 * exception text, an error message and the response headers. The headers are kept so the server's
 * transaction id can be read from them later.
 */
package dk.daldelia.android.integration;

import org.springframework.http.HttpHeaders;

public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final String HEADER_X_SDC_TRANS_ID = "X-SDC-TRANS-ID";

    private String apiException;
    private final HttpHeaders headers;
    private final String exceptionText;
    private String errorMessage;

    public RestApiException(String apiException, HttpHeaders headers, String exceptionText, String errorMessage) {
        this.apiException = apiException;
        this.headers = headers;
        this.exceptionText = exceptionText;
        // No message is passed to super, so getMessage() inherited from RuntimeException returns
        // null; callers read these getters instead.
        this.errorMessage = errorMessage;
    }

    public RestApiException(String apiException, HttpHeaders headers, String exceptionText) {
        // The shorter constructors fill the missing text and message with empty strings rather
        // than null.
        this(apiException, headers, exceptionText, "");
    }

    public RestApiException(String apiException, HttpHeaders headers) {
        this(apiException, headers, "");
    }

    public String getApiException() {
        return apiException;
    }

    public void setApiException(String apiException) {
        this.apiException = apiException;
    }

    public String getTransactionId() {
        return getSingleHeaderValue(HEADER_X_SDC_TRANS_ID);
    }

    private String getSingleHeaderValue(String name) {
        // Returns the first value of the header, or null when there are no headers or the header
        // is absent.
        return headers == null ? null : headers.getFirst(name);
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
