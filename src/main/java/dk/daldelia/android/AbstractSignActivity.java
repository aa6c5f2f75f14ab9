package dk.daldelia.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.SigningType;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

/**
 * Activity base that runs signing flows (OTP, BankID, biometric) through a bank specific {@link State}.
 */
public abstract class AbstractSignActivity extends AbstractTaskActivity implements SignWorkerFragment.Callback, AbstractSigningFragment.SigningListener, BiometricSigningFragment.Callback{

    private static final String TAG = AbstractSignActivity.class.getSimpleName() + ".TAG";
    private static final String TAG_SIGN_FRAGMENT_DIALOG = AbstractSignActivity.class.getName() + ".TAG_SIGN_FRAGMENT_DIALOG";
    private static final String TAG_SIGN_BIOMETRIC_FRAGMENT = AbstractSignActivity.class.getName() + ".TAG_SIGN_BIOMETRIC_FRAGMENT";
    private static final String TAG_OTP_WORKER = "TAG_OTP_WORKER";
    /**
     * Marks the BISA result in onActivityResult; results with any other request code go to super.
     */
    private static final int BISA_REQUEST_CODE = 99;
    /**
     * Set in onCreate from MobilebankConfiguration, so startSign must not run before onCreate. The
     * callbacks below read the sign state through getBankConfiguration(), not this field.
     */
    private State state = null;

    /**
     * These are static, so every instance shares them. DKState fills the listener, base and domain
     * only on the biometric path, and usePinSigning reads them to restart the same request as OTP.
     * They keep their last values until overwritten.
     */
    private static SigningDetail mSigningDetail;
    private static IResponseListener<StatusMessage> mOriginalTransactionListener;
    private static OtpListenerNotificationDomainState mOtpListenerNotificationDomain;
    private static SigningBase mAbstractSigningBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = MobilebankConfiguration.getInstance().getSignState();
    }

    public void startSign(IResponseListener<StatusMessage> respListener, SigningBase abstractSigningBase,
                                 SigningDetail signingDetail,
                                 OtpListenerNotificationDomainState otpListenerDomain){
        state.startSign(this, respListener, abstractSigningBase,  signingDetail,  otpListenerDomain);
    }

    private void startBankIdTransaction(IResponseListener<StatusMessage> respListener, SigningBase abstractSigningBase,
                                        OtpListenerNotificationDomainState otpListenerDomain) {
        // BankID shows only a progress dialog, never a signing dialog. SEState.signDone cancels
        // it.
        showProgressDialog(R.string.sign_inProgress_label);
        startOtpWorker(respListener, abstractSigningBase, otpListenerDomain);
    }
    private void startOtpTransaction(IResponseListener<StatusMessage> respListener, SigningBase abstractSigningBase,
                                     SigningDetail signingDetail,
                                     OtpListenerNotificationDomainState otpListenerDomain){

        // Only one signing dialog at a time. If one is already showing, the whole call is ignored
        // and no worker is started.
        if(getOtpDialog() != null)
            return;

        getStateDialog().show(getSupportFragmentManager(), TAG_SIGN_FRAGMENT_DIALOG);
        startOtpWorker(respListener, abstractSigningBase, otpListenerDomain);
    }

    private void startBiometricTransaction(IResponseListener<StatusMessage> respListener, SigningBase abstractSigningBase,
                                          SigningDetail signingDetail,
                                          OtpListenerNotificationDomainState otpListenerDomain){

        // This checks the OTP dialog tag, not the biometric tag, so a showing OTP dialog blocks
        // biometric signing. No worker fragment is started on this path.
        if(getOtpDialog() != null)
            return;

        BiometricSigningFragment biometricSigningFragment = BiometricSigningFragment.newInstance(abstractSigningBase, signingDetail, respListener);
        biometricSigningFragment.show(getSupportFragmentManager(), TAG_SIGN_BIOMETRIC_FRAGMENT);
    }

    private void startOtpWorker(IResponseListener<StatusMessage> respListener, SigningBase abstractSigningBase, OtpListenerNotificationDomainState otpListenerDomain){
        SignWorkerFragment otpWorker = getOtpWorker();
        FragmentTransaction signFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Any old worker is removed in the same transaction, so only the new worker remains under
        // TAG_OTP_WORKER for later lookups.
        if(otpWorker != null)
            signFragmentTransaction.remove(otpWorker);
        signFragmentTransaction.add(SignWorkerFragment.newInstance(respListener, abstractSigningBase, otpListenerDomain), TAG_OTP_WORKER);
        signFragmentTransaction.commit();
    }

    private AbstractSigningFragment getStateDialog() {
        return state.getSigningDialog();
    }

    private AbstractSigningFragment getOtpDialog(){
        return (AbstractSigningFragment) getSupportFragmentManager().findFragmentByTag(TAG_SIGN_FRAGMENT_DIALOG);
    }

    private BiometricSigningFragment getBiometricSigningFragment(){
        return (BiometricSigningFragment) getSupportFragmentManager().findFragmentByTag(TAG_SIGN_BIOMETRIC_FRAGMENT);
    }

    private SignWorkerFragment getOtpWorker(){
        return (SignWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_OTP_WORKER);
    }

    @Override
    public void otpReadyForInput() {
        getBankConfiguration().getSignState().signReadyForInput(this);
    }

    private void startBisa() {
        startActivityForResult(getBankConfiguration().getBisaIntent(), BISA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored; any BISA result makes the worker collect. If there
        // is no worker, nothing happens.
        if(requestCode == BISA_REQUEST_CODE)
        {
            SignWorkerFragment otpWorker = getOtpWorker();
            if(otpWorker != null)
                otpWorker.bisaCollect();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void otpDialogReadyForInput()
    {
        AbstractSigningFragment otpDialog = getOtpDialog();
        // If no dialog is showing, one is created from the state, enabled, shown and readied, and
        // menu progress is hidden. An existing dialog is only readied.
        if(otpDialog == null)
        {
            otpDialog = getStateDialog();
            otpDialog.setEnabled(true);
            otpDialog.show(getSupportFragmentManager(), TAG_SIGN_FRAGMENT_DIALOG);
            otpDialog.otpReadyforInput();
            hideMenuProgressIndicator();
            return;
        }
        otpDialog.otpReadyforInput();
    }

    @Override
    public final void otpSigningDone() {
        // The worker is removed before the state's cleanup runs. Callers such as
        // DKState.onCancelled depend on this also calling signDone.
        if(getOtpWorker() != null)
            getSupportFragmentManager().beginTransaction().remove(getOtpWorker()).commit();
        getBankConfiguration().getSignState().signDone(this);
    }

    @Override
    public final void otpCancelled() {
        getBankConfiguration().getSignState().onCancelled(this);
    }

    @Override
    public final void otpSigningFailed() {

    }

    @Override
    public final void otpSigningSuccessful() {

    }

    @Override
    public void isCancable(boolean isCancable) {
        AbstractSigningFragment otpDialog = getOtpDialog();
        if(otpDialog != null)
            otpDialog.setIsCancable(isCancable);
    }

    private void dismissOtpDialog() {
        AbstractDialogFragment otpDialog = getOtpDialog();
        // Dismissal is skipped once the activity is destroyed or finishing.
        if(otpDialog != null && !isTaskActivityDestroyed() && !isFinishing()){
            otpDialog.dismiss();
        }
    }

    @Override
    public void requestOtp() {
        // Precondition: a worker is attached. Unlike the other callbacks, this one does no null
        // check.
        getOtpWorker().requestOtp();
    }

    @Override
    public void otpSubmitted(String pin, String optType, int transactionId) {
        SignWorkerFragment otpWorker = getOtpWorker();
        if(otpWorker != null)
            otpWorker.signWithOtp(pin, optType, transactionId);
    }

    @Override
    public void otpSubmitted() {
        SignWorkerFragment otpWorker = getOtpWorker();
        if(otpWorker != null)
            otpWorker.bankId2Collect();
    }

    @Override
    public void onPinLockOut() {
        // Lockout order: close the dialog, show the toast, then log out and restart.
        dismissOtpDialog();
        DefaultToast.showLongToast(R.string.sign_userpinlockout_error);
        logoutAndRestart();
    }

    @Override
    public void biometricSigningCancelled() {
        BiometricSigningFragment biometricSigningFragment = getBiometricSigningFragment();
        // The original listener gets done() before the fragment is dismissed, and only while the
        // activity is alive. Menus are restored in every case.
        if(biometricSigningFragment != null && !isTaskActivityDestroyed() && !isFinishing()) {
            IResponseListener<StatusMessage> originalTransactionListener = biometricSigningFragment.getOriginalTransactionListener();
            if (originalTransactionListener != null) {
                originalTransactionListener.done();
            }
            biometricSigningFragment.dismiss();
        }
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void biometricSigningSucces() {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void biometricSigningError(NetworkError error, Object destroyedValue) {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void usePinSigning() {
        // Closes the biometric fragment first, which calls done() on the original listener, then
        // restarts as OTP with the statics that DKState stored. If an OTP dialog is already
        // showing, the OTP start returns early.
        biometricSigningCancelled();
        startOtpTransaction(mOriginalTransactionListener, mAbstractSigningBase, mSigningDetail, mOtpListenerNotificationDomain);
    }

    @Override
    public void biometricSigningDone() {
        BiometricSigningFragment biometricSigningFragment = getBiometricSigningFragment();
        if(biometricSigningFragment != null && !isTaskActivityDestroyed() && !isFinishing()){
            IResponseListener<StatusMessage> originalTransactionListener = biometricSigningFragment.getOriginalTransactionListener();
            if(originalTransactionListener != null){
                originalTransactionListener.done();
            }
            biometricSigningFragment.dismiss();
        }
    }

    @Override
    public void errorDismissed(int requestCode, int type) {

    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * One implementation per bank type, chosen through the configuration. It decides which dialog,
     * start path and cancel handling are used.
     */
    public interface State{
        AbstractSigningFragment getSigningDialog();
        void signReadyForInput(AbstractSignActivity signActivity);
        void signDone(AbstractSignActivity signActivity);
        void startSign(AbstractSignActivity signActivity, IResponseListener<StatusMessage> respListener,
                              SigningBase abstractSigningBase,
                              SigningDetail signingDetail,
                              OtpListenerNotificationDomainState otpListenerDomain);
        void onCancelled(AbstractSignActivity abstractSignActivity);
    }

    /**
     * Never shows a signing dialog, so getSigningDialog returns null. startSign only goes through
     * startBankIdTransaction, which does not ask for one.
     */
    public static class SEState implements State {

        @Override
        public void signReadyForInput(AbstractSignActivity signActivity) {
            // Menus are re-enabled before the external BISA activity is launched; its result
            // arrives in onActivityResult.
            signActivity.enableMenuItems(true);
            signActivity.startBisa();
        }

        @Override
        public void signDone(AbstractSignActivity signActivity) {
            signActivity.hideMenuProgressIndicator();
            signActivity.enableMenuItems(true);
            // Closes the progress dialog opened by startBankIdTransaction.
            signActivity.cancelProgressDialog();
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return null;
        }

        @Override
        public void onCancelled(AbstractSignActivity abstractSignActivity) {

        }

        @Override
        public void startSign(AbstractSignActivity signActivity, IResponseListener<StatusMessage> respListener,
                SigningBase abstractSigningBase,
                SigningDetail signingDetail,
                OtpListenerNotificationDomainState otpListenerDomain) {

            signActivity.startBankIdTransaction(respListener, abstractSigningBase, otpListenerDomain);
        }
    }

    public static class DKState implements State {

        @Override
        public void signReadyForInput(AbstractSignActivity signActivity) {
            signActivity.hideMenuProgressIndicator();
            signActivity.enableMenuItems(true);
            signActivity.otpDialogReadyForInput();
        }

        @Override
        public void signDone(AbstractSignActivity signActivity) {
            signActivity.dismissOtpDialog();
            signActivity.enableMenuItems(true);
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return OtpFragmentDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity abstractSignActivity) {
            SignWorkerFragment otpWorker = abstractSignActivity.getOtpWorker();
            if(otpWorker != null) {
                // Removes the worker and runs signDone, then calls done() on the original
                // listener. Without a worker, cancelling does nothing.
                abstractSignActivity.otpSigningDone();
                IResponseListener<StatusMessage> originalTransactionListener = otpWorker.getOriginalTransactionListener();
                if(originalTransactionListener != null){
                    originalTransactionListener.done();
                }
            }
        }

        @Override
        public void startSign(AbstractSignActivity signActivity, IResponseListener<StatusMessage> respListener,
                SigningBase abstractSigningBase,
                SigningDetail signingDetail,
                OtpListenerNotificationDomainState otpListenerDomain) {

            // The detail is stored on every start, but the listener, base and domain are stored
            // only for biometric signing.
            mSigningDetail = signingDetail;

            // Biometric signing needs a non-null detail of type BIOMETRIC_TOKEN, fingerprint
            // status OK and fingerprint enabled. A null detail or any other case falls back to
            // OTP.
            if(signingDetail != null
                    && signingDetail.getSigningType().equals(SigningType.BIOMETRIC_TOKEN)
                    && FingerprintKeystoreManager.getFingerprintStatus().equals(FingerprintKeystoreManager.Status.OK)
                    && FingerprintKeystoreManager.isFingerprintEnabled()){
                mOriginalTransactionListener = respListener;
                mAbstractSigningBase = abstractSigningBase;
                mOtpListenerNotificationDomain = otpListenerDomain;
                signActivity.startBiometricTransaction(respListener, abstractSigningBase, signingDetail, otpListenerDomain);
            }else{
                signActivity.startOtpTransaction(respListener, abstractSigningBase, signingDetail, otpListenerDomain);
            }
        }

    }

    public static class BankIdMobileState extends DKState {

        @Override
        public void signReadyForInput(AbstractSignActivity signActivity) {
            // Runs the common DK readiness steps, then starts BankID mobile collection on the
            // worker if one exists.
            super.signReadyForInput(signActivity);
            SignWorkerFragment otpWorker = signActivity.getOtpWorker();
            if(otpWorker != null)
                otpWorker.bankIdMobileCollect();
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return BankIdMobileSignDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity abstractSignActivity) {
            // Does not call super: the worker is neither removed nor finished, only its collection
            // is cancelled.
            SignWorkerFragment otpWorker = abstractSignActivity.getOtpWorker();
            if(otpWorker != null) {
                otpWorker.cancelBankIdMobileCollect();
            }
        }
    }

    public static class BankId2State extends DKState {

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return BankId2SignDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity abstractSignActivity) {
            // super commits the worker's removal asynchronously, so this lookup can still find the
            // worker and cancel its original listener after done() was called.
            super.onCancelled(abstractSignActivity);
            SignWorkerFragment otpWorker = abstractSignActivity.getOtpWorker();
            if(otpWorker != null) {
                otpWorker.getOriginalTransactionListener().cancel();
            }
        }
    }

}
