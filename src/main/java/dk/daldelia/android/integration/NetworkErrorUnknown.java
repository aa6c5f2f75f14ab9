/*
 * A fallback NetworkError with generic texts. Unlike the timeout classes it is not an exception,
 * so it can only be passed as a value, not thrown.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

/**
 * A request failed for a reason that has no message of its own.
 */
public class NetworkErrorUnknown implements NetworkError {

    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.sdc_api_genericError_info);
    }

    @Override
    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.sdc_api_generic_title_error);
    }

    @Override
    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        // Retry is offered and cached data is kept.
        return true;
    }

    @Override
    public ErrorCode getErrorCode() {
        // No ErrorCode is given, so handlers that read one must allow for null.
        return null;
    }
}
