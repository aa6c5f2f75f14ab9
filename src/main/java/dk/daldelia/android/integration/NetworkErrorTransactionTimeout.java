package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

/**
 * The bank did not answer a transaction in time, so it is unknown whether it was carried out. It
 * is not tried again; the user is asked to check the result.
 */
public class NetworkErrorTransactionTimeout extends Exception implements NetworkError {

    private static final long serialVersionUID = 1L;

    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.app_transactionTimeout_error_info);
    }

    @Override
    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication().getString(R.string.sdc_api_generic_title_error);
    }

    @Override
    public boolean isClearCache() {
        return true;
    }

    @Override
    public boolean isRetry() {
        return false;
    }

    @Override
    public ErrorCode getErrorCode() {
        return null;
    }
}
