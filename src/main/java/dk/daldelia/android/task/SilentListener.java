/*
 * IResponseListener that ignores every callback and returns null or false from every query, for
 * tasks whose outcome is not needed.
 */
package dk.daldelia.android.task;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;

public class SilentListener<T> implements IResponseListener<T> {

    @Override
    public void success(T rs) {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void destroyed(T rs) {
    }

    @Override
    public void apiException(RestApiException e) {
    }

    @Override
    public void apiException(RestApiException e, SigningDetail signingDetail) {

    }

    @Override
    public void error(NetworkError error, T rs) {
    }

    @Override
    public void preExecute() {
    }

    @Override
    public void done() {
    }

    @Override
    public AbstractTaskActivity getContext() {
        // With a null context, AbstractAsync.onPostExecute treats the activity as gone and calls
        // only destroyed, so success, error and apiException are never reached after a task
        // completes.
        return null;
    }

    @Override
    public boolean isDoneHandledByListener() {
        // False makes AbstractAsync call this listener's done, which does nothing; the task queue
        // is notified either way.
        return false;
    }

    @Override
    public ActivityProvider getActivityProvider() {
        return null;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState() {
        return null;
    }

}
