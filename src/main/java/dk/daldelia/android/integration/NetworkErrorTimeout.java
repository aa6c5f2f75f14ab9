/*
 * Implements NetworkError as a checked exception, so it can be thrown and caught like other
 * failures. Its texts are looked up from app resources on every call.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

/**
 * The bank did not answer a request in time. The request may be tried again.
 */
public class NetworkErrorTimeout extends Exception implements NetworkError {

    private static final long serialVersionUID = 1L;

    @Override
    public String getMessage() {
        // Overrides Throwable.getMessage, so logs and stack traces of this exception show the
        // localized timeout text.
        return MobilebankApplication.getMobilbankApplication().getString(R.string.app_timeout_error_info);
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
        // Unlike the transaction timeout, which returns false, this allows the request to be sent
        // again.
        return true;
    }

    @Override
    public ErrorCode getErrorCode() {
        return null;
    }
}
