/*
 * Wraps a RestApiException for the login API, giving the base wrapper the LoginApiExceptionType
 * enum to work with and UNKNOWN as its fallback value.
 */
package dk.daldelia.android.login;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

public class LoginApiExceptionWrapper extends AbstractRestApiExceptionWrapper<LoginApiExceptionWrapper.LoginApiExceptionType> {

    public LoginApiExceptionWrapper(RestApiException restApiException) {
        super(restApiException);
    }

    /**
     * Fallback type for the base wrapper; it returns a constant, so it is never null.
     */
    @Override
    protected LoginApiExceptionType getDefault() {
        return LoginApiExceptionType.UNKNOWN;
    }

    /**
     * Hands the base wrapper the enum class it works with, so a constant added to the enum needs
     * no change here.
     */
    @Override
    protected Class<LoginApiExceptionType> getRestApiExceptionClass() {
        return LoginApiExceptionType.class;
    }

    /**
     * Error types of the login API; UNKNOWN is used when no other type matches.
     */
    public enum LoginApiExceptionType {
        CHANGE_PIN,
        BANKID_RETRY,
        ACCEPT_TERMS_NEEDED,
        TOKEN_RENEWAL_NEEDED,
        DEVICE_TOKEN_NEEDED,
        DEVICE_TOKEN_RENEWAL_NEEDED,
        UNKNOWN
    }
}
