/*
 * A NetworkError for a missing connection, with its own title as well as its own message. The
 * timeout and unknown errors shown share the generic title.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

/**
 * The device has no network connection, so the request was not sent.
 */
public class NoNetworkError implements NetworkError {

    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.app_noNetwork_error_info);
    }

    @Override
    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.app_noNetwork_error_title);
    }

    @Override
    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        // Retry is offered and the cache kept, as with the plain timeout; only the transaction
        // timeout refuses a retry and clears the cache.
        return true;
    }

    @Override
    public ErrorCode getErrorCode() {
        return null;
    }
}
