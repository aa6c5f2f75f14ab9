/*
 * Handles responses whose result is a StatusMessage. A signing-needed API error starts a signing
 * flow on the owning sign activity, and a status message is shown as a dialog or a toast. Both
 * apiException overloads classify the error through CoreApiExceptionWrapper. On SIGNING_NEEDED
 * they build a SigningBase that carries the transaction id and pass this same listener to
 * startSign, so the signing flow reports back to it. Other error types go to the inherited
 * handling.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.CoreApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;

public abstract class AbstractTransactionResponseListener extends AbstractResponseListener<StatusMessage> {


    /**
     * Defaults the OTP notification domain state to ALL.
     */
    public AbstractTransactionResponseListener(ActivityProvider provider) {
        super(provider, OtpListenerNotificationDomainState.ALL);
    }

    public AbstractTransactionResponseListener(ActivityProvider provider, OtpListenerNotificationDomainState domainState) {
        super(provider, domainState);
    }

    public AbstractTransactionResponseListener(ActivityProvider provider, int messageId) {
        super(provider, messageId);
    }

    @Override
    public void apiException(RestApiException ae) {
        CoreApiExceptionWrapper coreApiExceptionWrapper = CoreApiExceptionWrapper.newInstance(ae);

        CoreApiExceptionWrapper.CoreApiExceptionType type = coreApiExceptionWrapper.getApiExceptionType();

        if(CoreApiExceptionWrapper.CoreApiExceptionType.SIGNING_NEEDED.equals(type)) {
            AbstractTaskActivity contextActivity = getContext();
            // If the context is not an AbstractSignActivity, a SIGNING_NEEDED error ends here with
            // no callback and no message shown.
            if(contextActivity instanceof AbstractSignActivity) {
                // Set before startSign, so the inherited flag is already true by the time the
                // signing flow can call back into this listener.
                isDoneHandledByListener = true;
                SigningBase payload = new SigningBase();
                // The signing payload carries only the transaction id taken from the exception.
                payload.setTransId(ae.getTransactionId());


                ((AbstractSignActivity) contextActivity).startSign(this, payload,null, getOtpListenerNotificationDomainState());
            }
        } else {
            super.apiException(ae);
        }
    }

    /**
     * Works like the single-argument overload, except that the signing details are passed to
     * startSign; for other error types the details are not forwarded.
     */
    @Override
    public void apiException(RestApiException ae, SigningDetail details) {
        CoreApiExceptionWrapper coreApiExceptionWrapper = CoreApiExceptionWrapper.newInstance(ae);

        CoreApiExceptionWrapper.CoreApiExceptionType type = coreApiExceptionWrapper.getApiExceptionType();


        if(CoreApiExceptionWrapper.CoreApiExceptionType.SIGNING_NEEDED.equals(type)) {
            AbstractTaskActivity contextActivity = getContext();
            if(contextActivity instanceof AbstractSignActivity) {
                isDoneHandledByListener = true;
                SigningBase payload = new SigningBase();
                payload.setTransId(ae.getTransactionId());

                ((AbstractSignActivity) contextActivity).startSign(this, payload, details, getOtpListenerNotificationDomainState());
            }
        } else {
            super.apiException(ae);
        }
    }

    /**
     * Method that shows the status messages, if there is given some from a response
     *
     * @param aStatusMessage
     */
    public void handleStatusMessage(final StatusMessage aStatusMessage) {

        // A null message and a null or empty status text both return here, so nothing is shown.
        if (aStatusMessage == null || TextUtils.isEmpty(aStatusMessage.getStatusMsg())) {
            // No statuses, returning
            return;
        }

        AccessibilityManager ac = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

            // When touch exploration is on, the message appears in a non-cancelable dialog instead
            // of a toast, and its OK button may finish the activity.
            if (ac.isTouchExplorationEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(
                        aStatusMessage.getStatusMsg())
                        .setCancelable(false)
                        .setPositiveButton(
                                getContext().getResources().getString(R.string.app_ok_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {

                                        // getContext() is looked up again at click time and
                                        // checked for null; the activity is finished only when it
                                        // reports finishActivityOnDialogDismiss.
                                        if (getContext() != null && getContext().finishActivityOnDialogDismiss()) {
                                            getContext().finish();
                                        }
                                    }
                                });
                builder.create().show();
            } else {
            // Without touch exploration the message is shown as a long toast, and the activity is
            // never finished on this path.
            DefaultToast.showLongToast(aStatusMessage.getStatusMsg());
            }

    }
}
