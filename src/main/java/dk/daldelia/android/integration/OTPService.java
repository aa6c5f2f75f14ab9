/*
 * Sends signing requests to the backend, one method per signing method (OTP, three BankID
 * endpoints and biometric), and after each sign call tells the registered OnSuccessfulOTPListener
 * listeners. Each public method wraps its non-public counterpart in an AbstractAsync task that
 * reports to the given listener. The notification is sent only when the POST returns without
 * throwing, and it passes the caller's OtpListenerNotificationDomainState on unchanged. Once
 * OverviewService is initialized, its listener clears the cached overview, so after a successful
 * signing the next overview load goes to the network.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.signing.OtpSigning;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OTPService {
    public interface OnSuccessfulOTPListener {
        void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState);
    }

    /**
     * Listeners are kept in GenericListener under OnSuccessfulOTPListener; registering the same
     * listener twice stores it once.
     */
    public static void registerSuccessfulOTPListener(OnSuccessfulOTPListener listener) {
        GenericListener.registerListener(listener, OnSuccessfulOTPListener.class);
    }

    public static void unregisterSuccessfulOTPListener(OnSuccessfulOTPListener listener) {
        GenericListener.unregisterListener(listener, OnSuccessfulOTPListener.class);

    }

    public static AsyncTaskWrapper<Void, StatusMessage> requestOTP(IResponseListener<StatusMessage> listener, final SigningBase signingbase) {

        // Each call creates and executes a new task; the returned wrapper belongs to that one
        // request.
        return new AbstractAsync<Void, StatusMessage>(listener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return OTPService.requestOTP(signingbase);
            }
        }.execute();
    }

    /**
     * Asks the backend to send an OTP for the signing. Unlike the sign calls, it notifies no
     * listener.
     */
    static StatusMessage requestOTP(SigningBase signingbase) throws Exception {
        return AbstractService.restApiPostJson("signing/sendotp", 1, signingbase, StatusMessage.class, false);
    }

    /**
     * otpListenerDomain is not sent to the backend; it is only handed to the listeners after the
     * POST.
     */
    public static AsyncTaskWrapper<Void, StatusMessage> getOTPRespone(IResponseListener<StatusMessage> listener, final OtpSigning otpSigning, final OtpListenerNotificationDomainState otpListenerDomain) {

        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {

                return OTPService.getOTPRespone(otpSigning, otpListenerDomain);
            }
        }.execute();
    }

    /**
     * Posts the entered OTP to signing/signotp. If restApiPostJson throws, the exception reaches
     * the task and no listener is notified. When this runs off the main thread, the listeners run
     * before the result is returned.
     */
    static StatusMessage getOTPRespone(OtpSigning otpSigning, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {

        StatusMessage result = AbstractService.restApiPostJson("signing/signotp", 1, otpSigning, StatusMessage.class, true);

        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            public void visit(OnSuccessfulOTPListener listener) {

                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);

        return result;
    }

    public static AsyncTaskWrapper<String, StatusMessage> bankIdCollect(IResponseListener<StatusMessage> listener, final SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        return new AbstractAsync<String, StatusMessage>(listener) {

            @Override
            protected StatusMessage doInBackgroundImp(String... v) throws Exception {
                return bankIdCollect(signingBase, otpListenerNotificationDomainState);
            }
        }.execute();
    }


    /**
     * Same pattern as getOTPRespone against signing/signbankid: post, notify with the given state,
     * then return the server's StatusMessage.
     */
    static StatusMessage bankIdCollect(SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {

        StatusMessage result = AbstractService.restApiPostJson("signing/signbankid", 1, signingBase, StatusMessage.class, true);

        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            public void visit(OnSuccessfulOTPListener t) {
                t.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);

        return result;
    }


    public static AsyncTaskWrapper<String, StatusMessage> bankIdMobileCollect(IResponseListener<StatusMessage> listener, final SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        return new AbstractAsync<String, StatusMessage>(listener) {

            @Override
            protected StatusMessage doInBackgroundImp(String... v) throws Exception {
                return bankIdMobileCollect(signingBase, otpListenerNotificationDomainState);
            }
        }.execute();
    }


    /**
     * Same post-then-notify pattern against signing/signbankidno.
     */
    static StatusMessage bankIdMobileCollect(SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage result = AbstractService.restApiPostJson("signing/signbankidno", 1, signingBase, StatusMessage.class, true);

        GenericListener.notify(new GenericListener.Visitor<OTPService.OnSuccessfulOTPListener>() {
            public void visit(OnSuccessfulOTPListener t) {
                t.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return result;
    }

    public static AsyncTaskWrapper<String, StatusMessage> bankId2Collect(IResponseListener<StatusMessage> listener, final SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        return new AbstractAsync<String, StatusMessage>(listener) {

            @Override
            protected StatusMessage doInBackgroundImp(String... v) throws Exception {
                return bankId2Collect(signingBase, otpListenerNotificationDomainState);
            }
        }.execute();
    }


    /**
     * Same pattern against signing/signbankidjsno, but the last restApiPostJson flag is false, as
     * in signWithFingerprint, rather than true as in the other three sign calls.
     */
    static StatusMessage bankId2Collect(SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage statusMessage = AbstractService.restApiPostJson("signing/signbankidjsno", 1, signingBase, StatusMessage.class, false);
        GenericListener.notify(new GenericListener.Visitor<OTPService.OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);

        return statusMessage;
    }


    /**
     * Public entry for biometric signing. All arguments are captured by the task, and the private
     * overload builds the token from them.
     */
    public static AsyncTaskWrapper<Void, StatusMessage> signWithFingerprint(IResponseListener<StatusMessage> listener, final FingerprintPayload fingerprintPayload,
                                                                            final String deviceID, final SigningBase signingBase, final PrivateKey biometricPrivateKey, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return OTPService.signWithFingerprint(fingerprintPayload, deviceID, signingBase, biometricPrivateKey, otpListenerNotificationDomainState);
            }
        }.execute();
    }

    /**
     * Builds a claim map from the fingerprint payload, the device id, the application's challenge
     * as read at this moment and the signing's transaction id. It signs the map with
     * biometricPrivateKey into a token and sends that token as a request header with a null body,
     * then notifies listeners.
     */
    private static StatusMessage signWithFingerprint(FingerprintPayload fingerprintPayload, String deviceID, SigningBase signingBase,
                                                     PrivateKey biometricPrivateKey, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception{
        Map<String, Object> claims = new HashMap<>();
        claims.put("ldb_id", fingerprintPayload.getLdbId());
        claims.put("user_id", fingerprintPayload.getUserId());
        claims.put("sha_token", fingerprintPayload.getShaToken());
        claims.put("device_id", deviceID);
        claims.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());
        claims.put("trans_id", signingBase.getTransId());

        // If signing fails, the exception is thrown before any request is made, so neither the
        // POST nor the listener notification happens.
        String biometricAuthToken = AbstractService.getSignedJsonWebToken(claims, biometricPrivateKey);

        MultiValueMap<String, String> additionalHeaders = new LinkedMultiValueMap<>();
        // The signed token travels only in this header.
        additionalHeaders.add("X-SDC-BIOMETRIC-AUTH-TOKEN", biometricAuthToken);

        StatusMessage response = AbstractService.restApiPostJson("signing/biometric", 1, null, additionalHeaders, StatusMessage.class, false);
        GenericListener.notify(new GenericListener.Visitor<OTPService.OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return response;
    }


}
