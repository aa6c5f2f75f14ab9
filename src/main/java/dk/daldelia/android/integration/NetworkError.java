package dk.daldelia.android.integration;

import dk.daldelia.android.task.ErrorCode;

/**
 * An error of a request to the bank, as shown to the user.
 */
public interface NetworkError {

    String getMessage();

    String getTitle();

    boolean isClearCache();

    boolean isRetry();

    ErrorCode getErrorCode();
}
