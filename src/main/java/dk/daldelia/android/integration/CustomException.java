/*
 * A mutable copy of a NetworkError that is not itself throwable: the constructor copies all five
 * properties, and setters can then override any of them. The int setters turn Android string
 * resource ids into text through the application context at call time, so the text follows the
 * current configuration.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.task.ErrorCode;

public class CustomException implements NetworkError {

    String message;
    String title;
    boolean clearCache;
    boolean retry;
    ErrorCode errorCode;

    /**
     * Copies values, not the source object. For a NetworkException the message is
     * Throwable.getMessage, which is the cause's toString or null, not its localized text.
     */
    public CustomException(NetworkError e) {
        this.message = e.getMessage();
        this.title = e.getTitle();
        this.clearCache = e.isClearCache();
        this.retry = e.isRetry();
        this.errorCode = e.getErrorCode();
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int messageId) {
        this.message = MobilebankApplication.getMobilbankApplication().getString(messageId);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int titleId) {
        this.title = MobilebankApplication.getMobilbankApplication().getString(titleId);
    }

    @Override
    public boolean isClearCache() {
        return clearCache;
    }

    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    @Override
    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
