package dk.daldelia.android.login.login.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.login.BankIdLoginPrepareResponse;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.Challenge;
import dk.daldelia.android.login.login.model.ChangePinModel;
import dk.daldelia.android.login.login.model.LogonBankIdMobileRequest;
import dk.daldelia.android.login.login.model.LogonBankIdMobileStatus;
import dk.daldelia.android.login.login.model.LogonPinParameters;
import dk.daldelia.android.login.login.model.LogonPrepareBankIdMobile;
import dk.daldelia.android.login.login.model.Nonce;
import dk.daldelia.android.login.login.model.NonceRequest;
import dk.daldelia.android.login.login.model.RequestBankIdSeLogon;
import dk.daldelia.android.login.login.model.SetPinModel;
import dk.daldelia.android.login.login.model.Terms;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Performs different login operations.
 * 
 */
public class LoginService {

	/**
	 * Download the BankId login configuration
	 * 
	 * @param listener
	 *            to notify when the http call has completed
	 * @param personalIdentificationNumber
	 *            the SSN of the customer or organization.
	 */
	public static void bankIdPrepare(IResponseListener<BankIdLoginPrepareResponse> listener, String personalIdentificationNumber) {

		// The personal identification number travels through execute() and arrives as params[0].
		// Most other wrappers in this class capture final parameters instead, so keep the
		// execute() argument and the params index in step if the signature changes.
		new AbstractAsync<String, BankIdLoginPrepareResponse>(listener) {

			@Override
			protected BankIdLoginPrepareResponse doInBackgroundImp(String... params)
					throws Exception {
				return bankIdPrepare(params[0]);
			}
		}.execute(personalIdentificationNumber);
	}

	/**
	 * Blocking form that performs the request on the calling thread. The public overload wraps it
	 * in AbstractAsync, and callers get the outcome through the listener.
	 */
	static BankIdLoginPrepareResponse bankIdPrepare(String personalIdentificationNumber) throws Exception {
		return AbstractService.restApiPostJson("logon/sebankid", 1,
				new RequestBankIdSeLogon(personalIdentificationNumber),
				BankIdLoginPrepareResponse.class, false);
	}

	/**
	 * Collect the status and result of the BankId login. Asynchronously
	 * 
	 * @param listener
	 *            called when done!
	 * @param orderReference
	 *            as received from the prepare step.
	 */
	public static void bankIdCollect(IResponseListener<UserAndAgreement[]> listener, String orderReference) {

		new AbstractAsync<String, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(String... params) throws Exception {
				return bankIdCollect(params[0]);
			}
		}.execute(orderReference);
	}

	static UserAndAgreement[] bankIdCollect(String orderReference) throws Exception {
		return AbstractService.restApiGet("logon/seagreements", 1, null, UserAndAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Collect the status and result of the BankId login. Asynchronously
	 * 
	 * @param listener
	 *            called when done!
	 * @param orderReference
	 *            as received from the prepare step.
	 */
	public static void bankIdCollectMobileSignup(IResponseListener<UserAndAgreement[]> listener, String orderReference) {

		new AbstractAsync<String, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(String... params) throws Exception {
				return bankIdCollectMobileSignup(params[0]);
			}
		}.execute(orderReference);
	}

	static UserAndAgreement[] bankIdCollectMobileSignup(String orderReference) throws Exception {
		return AbstractService.restApiGet("logon/seagreements", 1, null, UserAndAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * If you are logged in with bankId but noche agreements are returned you
	 * have to use the two phase login operation
	 * 
	 * @see #bankId2Collect()
	 */
	public static void bankId2Collect(IResponseListener<UserAndAgreement[]> listener) {

		new AbstractAsync<Void, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return bankId2Collect();
			}
		}.execute();
	}

	/**
	 * Posts with no body to the same endpoint as fetchAgreements(). The agreements returned
	 * therefore depend on the login state the server already holds from the earlier BankId step.
	 */
	static UserAndAgreement[] bankId2Collect() throws Exception {
		return AbstractService.restApiPostJson("logon/fetchAgreements", 1, null, UserAndAgreement[].class, false);
	}

	/**
	 * Fetches the terms for one agreement during mobile signup. The agreement number is passed
	 * through execute() and read back as params[0].
	 */
	public static void getTermsMobileSignup(IResponseListener<Terms> listener, String agreementNumber) {
		new AbstractAsync<String, Terms>(listener) {

			@Override
			protected Terms doInBackgroundImp(String... params) throws Exception {
				return getTermsMobileSignup(params[0]);
			}
		}.execute(agreementNumber);
	}

	static Terms getTermsMobileSignup(String agreementNumber) throws Exception {
		// LinkedMultiValueMap keeps insertion order. The single entry is sent under the name
		// agreementNumber.
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("agreementNumber", agreementNumber);
		return AbstractService.restApiGet("miscellaneous/termsSignupSE", 1, params, Terms.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static void mobileSignup(IResponseListener<AutoLoginConfiguration> listener, final UserAndAgreement agreement) {
		new AbstractAsync<Void, AutoLoginConfiguration>(listener) {

			@Override
			protected AutoLoginConfiguration doInBackgroundImp(Void... params) throws Exception {
				// agreement is dereferenced only here, inside the task. A null agreement therefore
				// fails in the background rather than at the call to mobileSignup.
				return mobileSignup(agreement.getEntityKey());
			}
		}.execute();
	}

	static AutoLoginConfiguration mobileSignup(AgreementEntityKey agreementEntityKey) throws Exception {
		return AbstractService.restApiPostJson("miscellaneous/selectAgreementAuthCrypto", 1, agreementEntityKey, AutoLoginConfiguration.class, false);
	}

	/**
	 * Prepare a BankId login and RETURN either payload for QR code or barcode
	 * reader link.
	 * <p>
	 * If the returned payload is null, it means that system has detected a
	 * BankID app on the device and will return a barcode reader link by the
	 * start call, responded by 'autoStartToken'.<br>
	 * Use this token to start the BankID app (via BankID URI:
	 * "bankid:///?autostarttoken=[token]=&redirect=null"
	 * 
	 * @see #bankIdMobilCollect()
	 * 
	 * @param listener
	 *            the listener to call when done
	 * @param logonBankIdMobileRequest
	 *            to prepare BankId login with
	 */
	public static void bankIdMobilPrepare(IResponseListener<LogonPrepareBankIdMobile> listener, final LogonBankIdMobileRequest logonBankIdMobileRequest) {

		new AbstractAsync<Void, LogonPrepareBankIdMobile>(listener) {

			@Override
			protected LogonPrepareBankIdMobile doInBackgroundImp(Void... params) throws Exception {
				return bankIdMobilPrepare(logonBankIdMobileRequest);
			}
		}.execute();
	}

	static LogonPrepareBankIdMobile bankIdMobilPrepare(LogonBankIdMobileRequest logonBankIdMobileRequest) throws Exception {
		return AbstractService.restApiPostJson("logon/logonMobileBankid", 1, logonBankIdMobileRequest, LogonPrepareBankIdMobile.class, false);
	}

	/**
	 * Collect the status and result of User has launched the BankID application and started the identification.
	 * 
	 * @param listener
	 *            called when done!
	 */
	public static void bankIdMobilCollect(IResponseListener<LogonBankIdMobileStatus> listener) {

		new AbstractAsync<Void, LogonBankIdMobileStatus>(listener) {

			@Override
			protected LogonBankIdMobileStatus doInBackgroundImp(Void... params) throws Exception {
				return bankIdMobilCollect();
			}
		}.execute();
	}

	/**
	 * Posts with no body. The status refers to the login started by bankIdMobilPrepare, so call
	 * this only after that step has completed.
	 */
	static LogonBankIdMobileStatus bankIdMobilCollect() throws Exception {
		return AbstractService.restApiPostJson("logon/verifyMobileLogonStatus", 1, null, LogonBankIdMobileStatus.class, false);
	}

	/**
	 * Do general http rest post request to fetch agreements.
	 * 
	 * @param listener
	 *            called with the possible agreements for the personal identification number that was passed in a previous request.
	 */
	public static void fetchAgreements(IResponseListener<UserAndAgreement[]> listener) {
		// Takes no input. The personal identification number must already have been sent by an
		// earlier request, so call this only after it.
		new AbstractAsync<Void, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return fetchAgreements();
			}
		}.execute();
	}
	
	static UserAndAgreement[] fetchAgreements() throws Exception {
		return AbstractService.restApiPostJson("logon/fetchAgreements", 1, null, UserAndAgreement[].class, false);
	}

	/**
	 * Do general http rest post request.
	 * 
	 * @param username
	 *            personal identification number
	 * @param pincode
	 *            used to login.
	 */
	public static void login(IResponseListener<UserAndAgreement[]> listener, final String username, final String pincode) {
		new AbstractAsync<Void, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return login(username, pincode);
			}
		}.execute();
	}

	/**
	 * Username and pin go together in the request body as LogonPinParameters.
	 */
	static UserAndAgreement[] login(String username, String pincode) throws Exception {
		return AbstractService.restApiPostJson("logon/logonpin", 3, new LogonPinParameters(username, pincode), UserAndAgreement[].class, false);
	}

	/**
	 * Do biometric login.
	 * 
	 * @param listener
	 *            called with the possible agreements for the personal identification number
	 * @param fingerprintPayload
	 *            biometric login payload
	 * @param deviceId
	 *            client device id
	 * @param privateKey
	 *            client jwt private key to sign payload
	 **/
	public static void loginWithFingerprintToken(IResponseListener<UserAndAgreement[]> listener, final FingerprintPayload fingerprintPayload,
			final String deviceId, final PrivateKey privateKey) {
		new AbstractAsync<Void, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return loginWithFingerprintToken(fingerprintPayload, deviceId, privateKey);
			}
		}.execute();
	}

	/**
	 * The signed claims include the challenge stored on the application object, not one fetched
	 * here. getChallenge must have completed before this runs; otherwise the token carries
	 * whatever challenge was stored earlier.
	 */
	private static UserAndAgreement[] loginWithFingerprintToken(FingerprintPayload fingerprintPayload, String deviceId, PrivateKey privateKey)
			throws Exception {
		// Claim order is irrelevant, because JWT claims are looked up by name. The key strings are
		// the wire names and must not be changed independently of the receiving side.
		Map<String, Object> claims = new HashMap<>();
		claims.put("ldb_id", fingerprintPayload.getLdbId());
		claims.put("user_id", fingerprintPayload.getUserId());
		claims.put("sha_token", fingerprintPayload.getShaToken());
		claims.put("device_id", deviceId);
		claims.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());
		// Signed with the private key supplied by the caller. The payload's ldb_id, user_id and
		// sha_token go in only as claims.
		String signedJsonWebToken = AbstractService.getSignedJsonWebToken(claims, privateKey);
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
		// The token travels only in this header. The request body stays null.
		headers.add("X-SDC-BIOMETRIC-AUTH-TOKEN", signedJsonWebToken);
		return AbstractService.restApiPostJson("logon/biometric", 1, null, headers, UserAndAgreement[].class, false);
	}

	/**
	 * Do general http rest post request.
	 * 
	 * @param pincode
	 *            the current pin code.
	 * @param newPincode
	 *            the new pin code to set.
	 */
	public static void changePin(IResponseListener<UserAndAgreement[]> listener, final String pincode, final String newPincode) {

		new AbstractAsync<Void, UserAndAgreement[]>(listener) {

			@Override
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return changePin(pincode, newPincode);
			}
		}.execute();
	}

	/**
	 * The public overload passes its pincode argument here as oldPincode.
	 */
	static UserAndAgreement[] changePin(String oldPincode, String newPincode) throws Exception {
		ChangePinModel changePinModel = new ChangePinModel();
		changePinModel.setOldPinCode(oldPincode);
		changePinModel.setNewPinCode(newPincode);
		return AbstractService.restApiPostJson("miscellaneous/changepincode", 1, changePinModel, UserAndAgreement[].class, false);
	}

	/**
	 * Do general http rest post request.
	 * 
	 * @param newPincode
	 *            the new pin code to set.
	 * @return always null; the result is delivered to the listener
	 */
	public static StatusMessage setPin(IResponseListener<StatusMessage> listener, final String newPincode) {
		new AbstractAsync<Void, StatusMessage>(listener) {

			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return setPin(newPincode);
			}
		}.execute();
		// The response arrives only through the listener. Callers must not read the return value,
		// which is always null.
		return null;
	}

	static StatusMessage setPin(String newPincode) throws Exception {
		SetPinModel setPinModel = new SetPinModel();
		setPinModel.setNewPinCode(newPincode);
		return AbstractService.restApiPostJson("miscellaneous/setpincode", 2, setPinModel, StatusMessage.class, false);
	}

	/**
	 * Registers the application.
	 * The completion of the task indicates successful registration.
	 * 
	 * @param listener
	 *            to notify when the http call has completed
	 * @param phoneNumber
	 *            number to register the app with
	 * @param otpCode
	 *            to validate the phoneNumber with
	 * @param deviceId
	 *            is the client device identifier
	 * @return the started task.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, Void> enableApp(IResponseListener<Void> listener, final String phoneNumber, final String otpCode, final String deviceId,
			final String publicKey, final String attestationToken, final String pkcs) {

		// Returns the started wrapper so the caller can keep a reference to the running task. The
		// void wrappers in this class give no such handle.
		return new AbstractAsync<Void, Void>(listener) {

			@Override
			protected Void doInBackgroundImp(Void... params) throws Exception {
				return enableApp(phoneNumber, otpCode, deviceId, publicKey,attestationToken,pkcs);
			}
		}.execute();
	}

	private static Void enableApp(String phoneNumber, String otpCode, String deviceId, String publicKey, String attestationToken, String pkcs) throws Exception {
		// The keys are the wire names: otpCode is sent as "otp" and pkcs as "pkcAlgorithm".
		// Renaming a key changes the request.
		Map<String, Object> params = new HashMap<>();
		params.put("phoneNumber", phoneNumber);
		params.put("otp", otpCode);
		params.put("deviceId", deviceId);
		params.put("publicKey", publicKey);
		params.put("attestationToken", attestationToken);
		params.put("pkcAlgorithm", pkcs);
		// Void.class as the response type means only completion or failure is reported to the
		// listener.
		return AbstractService.restApiPostJson("devices/pin", 4, params, Void.class, false);
	}

	public static void verifyPhoneNumberAndSendOtp(IResponseListener<Void> listener, final String phoneNumber, final String deviceName) {

		new AbstractAsync<Void, Void>(listener) {

			@Override
			protected Void doInBackgroundImp(Void... params) throws Exception {
				return verifyPhoneNumberAndSendOtp(phoneNumber, deviceName);
			}
		}.execute();
	}

	private static Void verifyPhoneNumberAndSendOtp(String phoneNumber, String deviceName) throws Exception {
		// Sends the phone number and device name. The otpCode later passed to enableApp is what
		// validates this phone number.
		Map<String, Object> params = new HashMap<>();
		params.put("phoneNumber", phoneNumber);
		params.put("deviceName", deviceName);

		return AbstractService.restApiPostJson("devices/phone", 1, params, Void.class, false);
	}
	
	
	public static AbstractAsync.AsyncTaskWrapper<Void, Challenge> getChallenge(IResponseListener<Challenge> listener) {
		return new AbstractAsync<Void, Challenge>(listener) {

			@Override
			protected Challenge doInBackgroundImp(Void... params) throws Exception {
				Challenge challenge = getChallenge();
				// Stored before returning, so the challenge is already in place when the listener
				// runs and can start loginWithFingerprintToken. If the request throws, the
				// previously stored challenge is left unchanged.
				MobilebankApplication.getMobilbankApplication().setChallenge(challenge.getValue());
				return challenge;
			}
		}.execute();
	}

	private static Challenge getChallenge() throws Exception {
		Challenge challenge = AbstractService.restApiGet("logon/challenge", 1, null, Challenge.class,
				MediaType.APPLICATION_FORM_URLENCODED);
		return challenge;
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, Nonce> requestNonce(IResponseListener<Nonce> listener, final NonceRequest nonceRequest) {
		return new AbstractAsync<Void, Nonce>(listener) {

			@Override
			protected Nonce doInBackgroundImp(Void... params) throws Exception {
				return requestNonce(nonceRequest);
			}
		}.execute();
	}

	private static Nonce requestNonce(NonceRequest nonceRequest) throws Exception {
		// Posts the request to devices/attestation and returns the resulting Nonce unchanged.
		return AbstractService.restApiPostJson("devices/attestation", 1, nonceRequest, Nonce.class, false);
	}

}
