package dk.daldelia.android.integration;

/**
 * Classifies a RestApiException by its API exception name into an enum of the caller's domain.
 *
 * @param <E> the enum whose constants are named as the API exceptions
 */
public abstract class AbstractRestApiExceptionWrapper<E extends Enum<E>> {

    private final RestApiException restApiException;

    public AbstractRestApiExceptionWrapper(RestApiException restApiException) {
        this.restApiException = restApiException;
    }

    protected abstract E getDefault();

    protected abstract Class<E> getRestApiExceptionClass();

    /**
     * The constant named as the exception's API exception, or getDefault() when there is none of
     * that name.
     */
    public E getApiExceptionType() {
        String name = restApiException == null ? null : restApiException.getApiException();
        if (name != null) {
            try {
                return Enum.valueOf(getRestApiExceptionClass(), name);
            } catch (IllegalArgumentException e) {
                // not one of the known types
            }
        }
        return getDefault();
    }
}
