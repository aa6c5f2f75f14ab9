package dk.daldelia.android.task;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;

/**
 * Receives the outcome of an AbstractAsync task on the main thread.
 *
 * @param <T> the result type
 */
public interface IResponseListener<T> {

    void success(T result);

    void error(NetworkError error, T result);

    void apiException(RestApiException e);

    void apiException(RestApiException e, SigningDetail signingDetail);

    void preExecute();

    void done();

    void cancel();

    /**
     * Called instead of success or error when the activity of the task is gone.
     */
    void destroyed(T result);

    /**
     * True when the listener calls done itself, so the task must not.
     */
    boolean isDoneHandledByListener();

    AbstractTaskActivity getContext();

    ActivityProvider getActivityProvider();

    OtpListenerNotificationDomainState getOtpListenerNotificationDomainState();
}
