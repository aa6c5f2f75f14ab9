/*
 * Carries a REST API failure as an unchecked exception with a ready-to-show message and flags
 * telling the caller whether to retry, clear cached data or treat the session as deleted. An
 * optional HTTP status is used only to look up a matching ErrorCode, and the title always comes
 * from one fixed app string resource.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

import org.springframework.http.HttpStatus;

public class RestApiErrorException extends RuntimeException implements NetworkError {

    private static final long serialVersionUID = 1L;

    private final String localizedMessage;
    private final boolean retry;
    private final boolean clearCache;
    private final boolean sessionDeleted;
    /**
     * Left non-final because the five-argument constructor sets it only after chaining to the
     * four-argument one; it stays null when that shorter constructor is used.
     */
    private HttpStatus httpStatus;


    public RestApiErrorException(String localizedMessage, boolean clearCache, boolean retry, boolean sessionDeleted) {
        this.localizedMessage = localizedMessage;
        this.clearCache = clearCache;
        this.retry = retry;
        this.sessionDeleted = sessionDeleted;
    }

    public RestApiErrorException(String localizedMessage, boolean clearCache, boolean retry, boolean sessionDeleted, HttpStatus httpStatus ) {
        this(localizedMessage, clearCache, retry, sessionDeleted);
        this.httpStatus = httpStatus;
    }


    @Override
    public String getMessage() {
        // The message is never passed to the RuntimeException constructor, so this override and
        // getLocalizedMessage are what expose it.
        return localizedMessage;
    }

    @Override
    public ErrorCode getErrorCode() {
        // With no status there is nothing to match, so the result is null rather than a default
        // code.
        if (httpStatus == null) {
            return null;
        }
        // Linear search that returns the first ErrorCode whose numeric code equals the status
        // value; for example, a 404 status returns the first ErrorCode reporting 404. If no
        // constant has that number, the method returns null.
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.getHttpStatusCode() == httpStatus.value()) {
                return errorCode;
            }
        }

        return null;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    @Override
    public boolean isClearCache() {
        return clearCache;
    }

    @Override
    public boolean isRetry() {
        return retry;
    }

    public boolean isSessionDeleted() {
        return sessionDeleted;
    }

    @Override
    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication().getResources().getString(R.string.sdc_api_generic_title_error);
    }

}
