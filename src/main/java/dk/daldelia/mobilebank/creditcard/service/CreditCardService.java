/*
 * Fetches the user's credit card list from a REST endpoint in the background and caches the
 * response in a static field until an agreement change clears it. The public getCreditCards wraps
 * the private fetch in an AbstractAsync that reports to the given listener. The private fetch
 * returns the cached response if present and otherwise calls the service without holding the lock.
 * It then caches the result only if no reset happened meanwhile. The static initializer hooks the
 * reset to agreement changes when the class is first initialized.
 */
package dk.daldelia.mobilebank.creditcard.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.mobilebank.creditcard.model.CreditCardResponse;

import org.springframework.http.MediaType;

/**
 * Service class for handling credit cards.
 */
public class CreditCardService {

    /**
     * Name under which SerialExecutor.getInstance supplies the executor every credit card fetch
     * here is submitted to.
     */
    private static final String CREDIT_CARD_EXECUTOR = "CREDIT_CARD_EXECUTOR";

    static {
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                resetCreditCards();
            }
        }, OnAgreementChangedListener.class);
    }

    /**
     * Null until the first successful fetch and again after each reset; read and written only
     * while holding the CreditCardService class lock.
     */
    private static CreditCardResponse creditcardResponse;

    /**
     * Incremented on every reset, so a fetch started before an agreement change is not cached.
     */
    private static int creditcardGeneration;


    /**
     * Fetch a list of creditcards available for a given user.
     *
     * @param listener - response listener.
     * @return AsyncTaskWrapper
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, CreditCardResponse> getCreditCards(final IResponseListener<CreditCardResponse> listener) {
        return new AbstractAsync<Void, CreditCardResponse>(listener) {
            @Override
            protected CreditCardResponse doInBackgroundImp(final Void... params) throws Exception {
                return getCreditCards();
            }
        }.execute(SerialExecutor.getInstance(CREDIT_CARD_EXECUTOR),  new Void[0]);
    }

    private static CreditCardResponse getCreditCards() throws Exception {
        final int generation;
        // Locks the same class monitor that static synchronized resetCreditCards uses, so a cache
        // check and a reset cannot interleave.
        synchronized (CreditCardService.class) {
            if (creditcardResponse  != null) {
                return creditcardResponse;
            }
            generation = creditcardGeneration;
        }
        // The request runs outside the lock so a reset is not blocked by network time; two callers
        // that both find the cache empty each send their own request.
        final CreditCardResponse response = AbstractService.restApiGet("creditcardprovider/account/list", 1,
                null, CreditCardResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
        synchronized (CreditCardService.class) {
            // Example: a fetch records generation 3, the agreement changes mid-request and raises
            // it to 4, so this response is returned but not cached, and the next call fetches
            // again.
            if (generation == creditcardGeneration) {
                creditcardResponse = response;
            }
        }
        return response;
    }

    private static synchronized void resetCreditCards() {
        creditcardGeneration++;
        creditcardResponse = null;
    }
}
