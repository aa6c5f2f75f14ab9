package dk.daldelia.android;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.responses.StatusMessage;
import dk.daldelia.android.responses.StatusMessageApi;
import dk.daldelia.android.task.IResponseListener;

/**
 * Base {@link IResponseListener} that shows a generic error dialog on network errors.
 *
 * @param <T>
 */
public abstract class AbstractResponseListener<T> implements IResponseListener<T> {

    private boolean canceled = false;

    /**
     * Package-private and never set in this class; isDoneHandledByListener() reports false unless
     * code in this package sets it.
     */
    boolean isDoneHandledByListener = false;

    private ActivityProvider activityProvider;

    /**
     * Stays 0 unless the (provider, requestCode) constructor is used; it is passed unchanged to
     * commitErrorDialog.
     */
    private int requestCode;

    private OtpListenerNotificationDomainState otpListenerDomain;

    @Override
    public void cancel() {
        // Only sets a flag. Nothing is interrupted, so subclasses must check isCanceled()
        // themselves.
        canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }

    @Override
    public void apiException(RestApiException e) {
        //do nothing
    }

    @Override
    public void apiException(RestApiException e, SigningDetail signingDetail) {
        //do nothing
    }

    @Override
    public void preExecute() {

    }

    /**
     * The data argument is ignored. The dialog uses the error's title and message, with delete
     * false and type 0.
     */
    @Override
    public void error(NetworkError e, T data) {
        showGenericErrorDialog(new StatusMessageApi(e.getTitle(), e.getMessage()), false, 0);
    }

    @Override
    public void destroyed(T data) {

    }

    @Override
    public void done() {

    }

    private void showGenericErrorDialog(StatusMessage redidStatus, boolean delete, int type)
    {
        // When the provider has no task activity, the error is dropped and no dialog is shown.
        if (getContext() != null) {
            getContext().commitErrorDialog(redidStatus.getTitle(), redidStatus.getMessage(),
                    delete, type, requestCode);
        }
    }

    public AbstractResponseListener(ActivityProvider taskActivityProvider) {
        activityProvider = taskActivityProvider;
    }

    public AbstractResponseListener(ActivityProvider taskActivityProvider, int requestCode) {
        this(taskActivityProvider);
        this.requestCode = requestCode;
    }

    public AbstractResponseListener(ActivityProvider taskActivityProvider, OtpListenerNotificationDomainState otpListenerDomain) {
        this(taskActivityProvider);
        this.otpListenerDomain = otpListenerDomain;
    }

    @Override
    public AbstractTaskActivity getContext() {
        return activityProvider.getTaskActivity();
    }

    @Override
    public ActivityProvider getActivityProvider() {
        return activityProvider;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState() {
        return otpListenerDomain;
    }

    @Override
    public boolean isDoneHandledByListener() {
        return isDoneHandledByListener;
    }
}
