/*
 * Carries the common status and error flags of an API response and turns them into a user-facing
 * StatusMessage built from string resources. The title is the session-deleted title when the
 * session was deleted, else a generic error title. The message is the server's errorMessage when
 * present, else a resource looked up by numeric status, else a generic fallback.
 */
package dk.daldelia.android.responses;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Response {
    private boolean errorRetry;
    private boolean errorClearCache;
    private final String errorMessage;
    private boolean sessionDeleted;
    private int status;

    public Response() {
        errorMessage = null;
    }

    public Response(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isErrorRetry() {
        return errorRetry;
    }

    public void setErrorRetry(boolean errorRetry) {
        this.errorRetry = errorRetry;
    }

    public boolean isErrorClearCache() {
        return errorClearCache;
    }

    public void setErrorClearCache(boolean errorClearCache) {
        this.errorClearCache = errorClearCache;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final void setSessionDeleted(boolean sessionDeleted) {
        this.sessionDeleted = sessionDeleted;
    }

    public final boolean isSessionDeleted() {
        return sessionDeleted;
    }

    /**
     * Any status of 400 or more counts as an error, so the default 0 does not.
     */
    public boolean isError() {
        return getStatus() >= 400;
    }

    protected StatusMessage generateStatusMessage() {
        Context application = MobilebankApplication.getMobilbankApplication();

        int title = 0;
        if (isSessionDeleted()) {
            title = R.string.app_sessionDeleted_title_error;
        }

        if (title == 0) {
            title = R.string.sdc_api_generic_title_error;
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            return new StatusMessageApi(application.getString(title), getErrorMessage());
        }

        // Looks up a string resource by a name built from the status, e.g. status 404 gives
        // sdc.api.error.404.info; getIdentifier returns 0 when no such resource exists.
        int message = application.getResources().getIdentifier(String.format("sdc.api.error.%d.info", getStatus()),
                "string", application.getPackageName());
        if (message == 0) {
            if (isSessionDeleted()) {
                message = R.string.app_sessionDeleted_title_error;
            } else {
                message = R.string.sdc_api_genericError_info;
            }
        }

        return new StatusMessageResource(title, message);
    }

    /**
     * Delegates to generateStatusMessage, so a subclass override of that method also shapes
     * timeout messages.
     */
    StatusMessage getTimeoutStatusMessage() {
        return generateStatusMessage();
    }
}
