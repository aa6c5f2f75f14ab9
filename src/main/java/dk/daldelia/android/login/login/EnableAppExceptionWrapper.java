/*
 * Maps a RestApiException to an EnableAppExceptionType through the generic base wrapper, which is
 * given the enum class to resolve against and UNKNOWN as its fallback value.
 */
package dk.daldelia.android.login.login;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

public class EnableAppExceptionWrapper extends AbstractRestApiExceptionWrapper<EnableAppExceptionWrapper.EnableAppExceptionType> {

    public EnableAppExceptionWrapper(RestApiException exception) {
        super(exception);
    }

    @Override
    protected EnableAppExceptionType getDefault() {
        return EnableAppExceptionType.UNKNOWN;
    }

    @Override
    protected Class<EnableAppExceptionType> getRestApiExceptionClass() {
        return EnableAppExceptionType.class;
    }

    public enum EnableAppExceptionType {
        INVALID_OTP,
        OTP_TOO_MANY_ATTEMPTS,
        UNKNOWN
    }
}
