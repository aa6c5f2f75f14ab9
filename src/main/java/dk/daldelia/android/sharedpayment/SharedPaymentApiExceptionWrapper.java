/*
 * Wraps a RestApiException from shared payment calls. It supplies the base class with the
 * SharedPaymentExceptionType enum as the type to map to, and UNKNOWN as the default. At
 * construction it also parses the exception text into a SharedPaymentException. Empty text or a
 * failed parse leaves that object null, and the message accessor then falls back to an empty
 * string.
 */
package dk.daldelia.android.sharedpayment;

import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.sharedpayment.model.SharedPaymentException;
import dk.daldelia.android.util.ObjectMapperUtils;

public class SharedPaymentApiExceptionWrapper extends AbstractRestApiExceptionWrapper<SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType> {

    private static final String TAG = SharedPaymentApiExceptionWrapper.class.getSimpleName();

    /**
     * Enum type handed to the base class through getRestApiExceptionClass.
     */
    public enum SharedPaymentExceptionType {
        CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS,
        CHOOSE_CLEARING_STANDARD_STRAKS,
        CHOOSE_CLEARING_STANDARD_INTRADAY,
        TRANSFER_CONFIRMATION_NEEDED,
        SIGN_UP_FOR_EINVOICE_SE,
        CREDITOR_SAVE_FAILED,
        UNKNOWN,
        DUPLICATE_CONFIRMATION_NEEDED
    }

    private SharedPaymentException sharedPaymentException;

    public SharedPaymentApiExceptionWrapper(RestApiException restApiException) {
        super(restApiException);
        // Parsed once in the constructor, and may be null.
        sharedPaymentException = deserializeSharedPaymentException(restApiException.getExceptionText());
    }

    @Override
    protected SharedPaymentExceptionType getDefault() {
        return SharedPaymentExceptionType.UNKNOWN;
    }

    @Override
    protected Class<SharedPaymentExceptionType> getRestApiExceptionClass() {
        return SharedPaymentExceptionType.class;
    }

    public SharedPaymentException getSharedPaymentException() {
        return sharedPaymentException;
    }

    public String getSharedPaymentExceptionMessage() {
        // Returns "" when there is no parsed exception or it has no message, so callers never get
        // null.
        if (sharedPaymentException != null && sharedPaymentException.getMessage() != null) {
            return sharedPaymentException.getMessage();
        }

        return "";
    }

    private SharedPaymentException deserializeSharedPaymentException(String exceptionText) {
        // Null or empty text skips parsing and yields null.
        if (TextUtils.isEmpty(exceptionText)) {
            return null;
        }

        try {
            // Parses the text with the shared object mapper into SharedPaymentException.
            return ObjectMapperUtils.getObjectMapper().readValue(exceptionText, SharedPaymentException.class);
        } catch (Exception e) {
            // Any parse failure is logged under the class name and falls through to null.
            Log.e(TAG, e.getMessage());
        }

        return null;
    }
}
