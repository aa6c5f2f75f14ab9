/*
 * A checked exception that is also a NetworkError carrying an ErrorCode and a message text; the
 * title is always null, and clearCache and retry are always false.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.task.ErrorCode;

public class NetworkException extends Exception implements NetworkError{

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final String localizedMessage;

    public NetworkException(String localizedMessage, ErrorCode errorCode) {
        this(localizedMessage, errorCode, null);
    }

    public NetworkException(String localizedMessage, ErrorCode errorCode, Throwable t) {
        super(t);

        this.errorCode = errorCode;
        this.localizedMessage = localizedMessage;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the constructor's text, while getMessage stays Throwable's: the cause's toString, or
     * null when there is no cause.
     */
    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        return false;
    }
}
