/*
 * Runs the signup network calls through LoginService and reports each outcome to the host as one
 * Callback method. start() reports onWorkerReady, after which the host can call
 * getSignupAgreements with an order reference to obtain the agreements and signupAgreement for a
 * chosen one. When the server answers that terms must be accepted, onTermsAcceptNeeded is reported
 * and the host can then call termsAcceptedSignupAgreement, which sends the same mobileSignup
 * request but leaves every API exception to the default handling.
 */
package dk.daldelia.android.login.signup;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;

public class SignupWorker extends AbstractWorker<SignupWorker.Callback> {
    
    /**
     * Use this data tag if passing a <code>UserAndAgreement</code> to this worker.
     */
    final static String DATA_AGREEMENT = SignupWorker.class.getName() + "DATA_AGREEMENT";
    
    interface Callback {
        void onTermsAcceptNeeded();
        void onAgreementSigned(AutoLoginConfiguration response);
        void signupFailed();
        void signupAgreementsRetrieved(UserAndAgreement[] agreements);
        void signupAgreementsRetrieveFailed();
        void onWorkerReady();
    }

    static SignupWorker newInstance(){
        SignupWorker worker = new SignupWorker();
        return worker;
    };

    @Override
    protected void start() {
        super.start();
        // The host is told only after the base start has finished, so it can issue requests from
        // onWorkerReady.
        getCallback().onWorkerReady();
    }

    void signupAgreement(UserAndAgreement agreement) {
        LoginService.mobileSignup(new AbstractResponseListener<AutoLoginConfiguration>(this) {

            @Override
            public void success(AutoLoginConfiguration response) {
                getCallback().onAgreementSigned(response);
            }
        
            @Override
            public void apiException(RestApiException e) {
                // Only ACCEPT_TERMS_NEEDED is turned into a callback; every other API exception
                // type falls back to the base listener's handling.
                if (new LoginApiExceptionWrapper(e).getApiExceptionType() == LoginApiExceptionWrapper.LoginApiExceptionType.ACCEPT_TERMS_NEEDED)
                    getCallback().onTermsAcceptNeeded();
                else
                    super.apiException(e);
            }
        
            @Override
            public void error(NetworkError error, AutoLoginConfiguration data) {
                // Base error handling runs first, then the host is told the signup failed.
                super.error(error, data);
                getCallback().signupFailed();
            }

        }, agreement);
    }
    
    void termsAcceptedSignupAgreement(UserAndAgreement agreement) {
        // No apiException override here, so an ACCEPT_TERMS_NEEDED answer is not turned into
        // onTermsAcceptNeeded again.
        LoginService.mobileSignup(new AbstractResponseListener<AutoLoginConfiguration>(this) {
        
            @Override
            public void success(AutoLoginConfiguration response) {
                getCallback().onAgreementSigned(response);
            }
            
            @Override
            public void error(NetworkError error, AutoLoginConfiguration data) {
                super.error(error, data);
                getCallback().signupFailed();
            }
        
        }, agreement);
    }
    
    void getSignupAgreements(String orderRef){
        // The order reference is passed to the BankID collect call, and the returned agreements go
        // to the host unchanged.
        LoginService.bankIdCollectMobileSignup(new AbstractResponseListener<UserAndAgreement[]>(this){

            @Override
            public void success(UserAndAgreement[] response) {
                getCallback().signupAgreementsRetrieved(response);
            }

            @Override
            public void error(NetworkError error, UserAndAgreement[] data) {
                super.error(error, data);
                getCallback().signupAgreementsRetrieveFailed();
            }
        }, orderRef);
    }
}
