/*
 * Runs the server calls of transaction signing for a host that implements Callback: requesting an
 * OTP, signing with OTP and PIN, and three collect calls, one of which polls. Each call reports
 * its outcome first to the callback and then to the original transaction listener given to
 * newInstance. The BankID mobile collect repeats on a Timer: it waits, posts the request through
 * mHandler, and on a retry answer schedules another wait, until the attempt limit is reached or
 * the run is cancelled. The callback's isCancable is switched on during waits and off while a
 * request is in flight.
 */
package dk.daldelia.android;

import android.os.Handler;

import dk.daldelia.android.integration.CoreApiExceptionWrapper;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.NetworkErrorUnknown;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.OtpSigning;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.task.IResponseListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment is designed to handle the transactions.
 *
 *
 */
public class SignWorkerFragment extends AbstractWorker<SignWorkerFragment.Callback> {

    /**
     * The key when we are signing the original request
     */
    public static final int REQUEST_CODE_SIGN = 17;
    /**
     * The first poll waits 10 seconds and later polls wait 5 seconds, with at most 40 collect
     * requests; that is 10 + 39 × 5 = 205 seconds of waiting before the run gives up, plus the
     * time the requests take.
     */
    private static final int BANKID_MOBILE_INITIAL_DELAY = 10;
    private static final int BANKID_MOBILE_RETRY_DELAY = 5;
    private static final int BANKID_MOBILE_RETRY_COUNT_MAX = 40;
    
    /**
     * Requests sent in the current polling run; reset when a run starts and raised once per
     * request.
     */
    private int mBankIdMobileCount = 0;
    /**
     * Only read when a timer fires, so cancelling stops the next poll but not a request already in
     * flight.
     */
    private boolean bankIdMobileCollectCancelled = false;
    private IResponseListener<StatusMessage> originalTransactionListener;
    private SigningBase abstractSigningBase;
    private OtpListenerNotificationDomainState otpListenerDomain;
    /**
     * Bound to the Looper of the thread that constructs the worker; timer work is posted here so
     * that requests and callbacks run on that thread and not on the Timer thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The dependencies are set directly as fields, not in the arguments Bundle.
     */
    public static SignWorkerFragment newInstance (  IResponseListener<StatusMessage> listener, 
                                                    SigningBase abstractSigningBase, 
                                                    OtpListenerNotificationDomainState otpListenerDomain){
        SignWorkerFragment worker = new SignWorkerFragment();
        worker.originalTransactionListener = listener;
        worker.abstractSigningBase = abstractSigningBase;
        worker.otpListenerDomain = otpListenerDomain;
        return worker;
    }

    @Override
    protected void start (){
        super.start();
        // Tells the host it may take input once the worker starts; skipped when no callback is
        // attached.
        if (hasCallback())
            getCallback().otpReadyForInput();
    }

    /**
     * Requests the OTP from the server
     */
    public void requestOtp (){
        // success does nothing here; other outcomes are left to AbstractResponseListener.
        OTPService.requestOTP(new AbstractResponseListener<StatusMessage>(this) {

            @Override
            public void success (StatusMessage t){}
        }, abstractSigningBase);
    }

    /**
     * Signs the pending transaction.
     *
     * @param pin
     *            the PIN to use
     * @param otp
     *            the one time password to use.
     */
    public void signWithOtp (String pin, String otp, final int requestCode){

        // Combines the pending transaction's id with the entered OTP and PIN.
        OtpSigning otpObject = OtpSigning.createOtpSigningObject(abstractSigningBase.getTransId(), otp, pin);

        OTPService.getOTPRespone(new AbstractTransactionResponseListener(this, requestCode) {

            @Override
            public void success (StatusMessage t){
                getCallback().otpSigningSuccessful();
                // just forward the result to the original receiver.
                originalTransactionListener.success(t);
            }

            @Override
            public void handleStatusMessage (StatusMessage t){
                // forward this to the original listener as well
                if (originalTransactionListener instanceof AbstractTransactionResponseListener) {
                    ((AbstractTransactionResponseListener) originalTransactionListener).handleStatusMessage(t);
                }
            }

            @Override
            public void error (NetworkError error, StatusMessage message){
                getCallback().otpSigningFailed();
                // The status message is not passed on; the original listener receives null.
                originalTransactionListener.error(error, null);
            };
            
            @Override
            public void apiException (RestApiException restApiException){
                
                // a PIN lockout goes to the callback instead of the original listener
                if (restApiException.getApiException().equals("USER_PIN_LOCKOUT")){
                    getCallback().onPinLockOut();
                }else{                
                    // Any other API exception marks signing failed and is passed on unchanged.
                    getCallback().otpSigningFailed();
                    originalTransactionListener.apiException(restApiException);
                }                
            };

            @Override
            public void done (){
                // Completion reaches the callback before the original listener, as in every
                // handler here.
                getCallback().otpSigningDone();
                originalTransactionListener.done();
            }
        }, otpObject, otpListenerDomain);

    }

    /**
     * Same forwarding as signWithOtp, except that the status message reaches the listener on
     * error.
     */
    public void bisaCollect() {
        OTPService.bankIdCollect(new AbstractTransactionResponseListener(this) {

            @Override
            public void success(StatusMessage t) {
                getCallback().otpSigningSuccessful();
                originalTransactionListener.success(t);
            }

            @Override
            public void error(NetworkError error, StatusMessage message) {
                getCallback().otpSigningFailed();
                originalTransactionListener.error(error, message);
            }

            @Override
            public void done() {
                getCallback().otpSigningDone();
                originalTransactionListener.done();
            }
        }, abstractSigningBase, otpListenerDomain);
    }

    public void bankIdMobileCollect () {
        // A start while a poll is already running is ignored, so only one chain of timers exists.
        if(isRunning()){
            return;
        }
        // Each new run starts from zero attempts and clears an earlier cancel.
        mBankIdMobileCount = 0;
        bankIdMobileCollectCancelled = false;
        running();
        bankIdMobileCollect(BANKID_MOBILE_INITIAL_DELAY);
    }

    /**
     * Waits delaySeconds once, then either polls or, if the run was cancelled in the meantime,
     * stops the worker and reports done.
     */
    public void bankIdMobileCollect (int delaySeconds){
        if(getCallback() != null){
            // The user may cancel during the wait.
            getCallback().isCancable(true);;
        }
        // A new Timer for each wait; it cancels itself after its single task, which ends its
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run (){
                // Work is posted to mHandler because TimerTask.run executes on the Timer's own
                // thread.
                if (!bankIdMobileCollectCancelled) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run (){
                            bankIdMobileCollectExecute();
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run (){
                            stopped();
                            if (getCallback() != null) {
                                getCallback().otpSigningDone();
                            }
                            originalTransactionListener.done();
                        }
                    });
                }
                timer.cancel();
            }
        }, delaySeconds * 1000);
    }

    private void bankIdMobileCollectExecute () {
        // E.g. the 40th request sets the count to 40, after which a retry answer is no longer
        // rescheduled.
        mBankIdMobileCount++;
        running();
        if(getCallback() != null){
            // No cancelling while the request is in flight; the next wait turns it back on.
            getCallback().isCancable(false);
        }
        OTPService.bankIdMobileCollect(new AbstractResponseListener<StatusMessage>(this) {

            @Override
            public void success (StatusMessage t){
                if (getCallback() != null) {
                    getCallback().otpSigningSuccessful();
                }
                originalTransactionListener.success(t);
                finalized();
            }

            @Override
            public void apiException (RestApiException exception){
                final CoreApiExceptionWrapper apiExceptionWrapper = CoreApiExceptionWrapper.newInstance(exception);
                // A BANKID_RETRY answer means the collect has not finished yet, so poll again
                // after 5 seconds while fewer than 40 requests have been sent.
                if (apiExceptionWrapper.getApiExceptionType() == CoreApiExceptionWrapper.CoreApiExceptionType.BANKID_RETRY) {
                    if (mBankIdMobileCount < BANKID_MOBILE_RETRY_COUNT_MAX) {
                        bankIdMobileCollect(BANKID_MOBILE_RETRY_DELAY);
                    } else {
                        // Past the limit the run ends as an unknown network error through the
                        // error override below, which also calls finalized.
                        error(new NetworkErrorUnknown(), null);
                    }
                } else {
                    // Other API exceptions get the base handling, and then the run ends.
                    super.apiException(exception);
                    finalized();
                }
            }

            @Override
            public void error (NetworkError error, StatusMessage message){
                super.error(error, message);
                finalized();
            }

            // Shared end of every terminal outcome of a poll: stops the worker, then reports done
            // to the callback and the original listener.
            private void finalized (){
                stopped();
                if (getCallback() != null) {
                    getCallback().otpSigningDone();
                }
                originalTransactionListener.done();
            }
        }, abstractSigningBase, otpListenerDomain);
    }

    public void cancelBankIdMobileCollect () {
        // Takes effect when the next timer fires; a request already in flight still completes.
        bankIdMobileCollectCancelled = true;
    }

    public IResponseListener<StatusMessage> getOriginalTransactionListener (){
        return originalTransactionListener;
    }

    /**
     * Same forwarding pattern as bisaCollect, for the bankId2 collect call.
     */
    public void bankId2Collect() {
        OTPService.bankId2Collect(new AbstractTransactionResponseListener(this) {
            
            @Override
            public void success(StatusMessage t) {
                getCallback().otpSigningSuccessful();
                originalTransactionListener.success(t);
            }
            
            @Override
            public void error(NetworkError error, StatusMessage message) {
                getCallback().otpSigningFailed();
                originalTransactionListener.error(error, message);
            }
            
            @Override
            public void done() {
                getCallback().otpSigningDone();
                originalTransactionListener.done();
            }
        }, abstractSigningBase, otpListenerDomain);
    }

    /**
     * Events the host receives; isCancable is true while the BankID mobile poll waits and false
     * while its request is in flight.
     */
    interface Callback {
        void otpReadyForInput ();

        void otpSigningFailed ();

        void otpSigningSuccessful ();

        void otpSigningDone ();

        void isCancable (boolean isCancable);

        /**
         * Called only for the USER_PIN_LOCKOUT exception in signWithOtp.
         */
        void onPinLockOut ();
    }
}
