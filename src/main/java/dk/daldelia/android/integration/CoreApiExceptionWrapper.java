/*
 * Ties a RestApiException to the CoreApiExceptionType enum: the two overrides hand the base
 * wrapper that enum's class and UNKNOWN, and newInstance only calls the constructor.
 */
package dk.daldelia.android.integration;

public class CoreApiExceptionWrapper extends AbstractRestApiExceptionWrapper<CoreApiExceptionWrapper.CoreApiExceptionType> {

    /**
     * Three values; UNKNOWN is the one getDefault returns.
     */
    public enum CoreApiExceptionType {
        SIGNING_NEEDED, BANKID_RETRY,

        UNKNOWN
    }

    @Override
    protected CoreApiExceptionType getDefault() {
        return CoreApiExceptionType.UNKNOWN;
    }

    @Override
    protected Class<CoreApiExceptionType> getRestApiExceptionClass() {
        return CoreApiExceptionType.class;
    }


    public CoreApiExceptionWrapper(RestApiException e) {
        super(e);
    }

    public static CoreApiExceptionWrapper newInstance(RestApiException e) {
        return new CoreApiExceptionWrapper(e);
    }
}
