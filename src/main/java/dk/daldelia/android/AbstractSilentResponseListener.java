package dk.daldelia.android;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

/**
 * This can be used as a responselistener when no actions should be performed when the request is
 * success or when it fails.
 */
public abstract class AbstractSilentResponseListener<T> implements IResponseListener<T> {

    /**
     * Subclasses that implement only success still get the result when the host was destroyed
     * before the response arrived.
     */
    @Override
    public void destroyed(T rv) {
        // a destroyed result is still passed on to success
        success(rv);
    }

    @Override
    public void apiException(RestApiException ae) {
        // do nothing
    }

    @Override
    public void apiException(RestApiException ae, SigningDetail details) {
        // do nothing
    }


    @Override
    public void preExecute() {
        // do nothing
    }

    @Override
    public void error(NetworkError ne, T rv) {
        // do nothing
    }

    @Override
    public void cancel() {
        // do nothing
    }

    /**
     * Always false, so the caller keeps responsibility for the done step.
     */
    @Override
    public boolean isDoneHandledByListener() {
        return false;
    }

    @Override
    public void done() {

    }

    /**
     * No activity is tied to this listener, so callers must accept a null provider, context and
     * domain state.
     */
    @Override
    public ActivityProvider getActivityProvider() {
        return null;
    }

    @Override
    public AbstractTaskActivity getContext() {
        return null;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState() {
        return null;
    }
}
