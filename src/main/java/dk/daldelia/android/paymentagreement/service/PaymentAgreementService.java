/*
 * Fetches payment agreement lists, summaries and details from the REST API and sends reject and
 * delete requests to the per-type agreement services, wrapping each call in an AbstractAsync task
 * that reports to an IResponseListener. Two list responses are kept in static fields. The async
 * getters return the cached value when there is one, and otherwise call the synchronous fetchers,
 * which store what they get. The static initializer subscribes to agreement-change, logout and
 * language-change events so that each of them calls resetCache. A generation counter, read and
 * bumped under the class lock, keeps a response fetched before a reset from being written back
 * after it.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.AllPaymentAgreements;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementList;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSummaries;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.ObjectMapperUtils;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PaymentAgreementService {

    /**
     * API version numbers passed to the AbstractService calls here and in RegularPaymentService;
     * each endpoint picks one, for example 2 for the grouped list and 4 for the flat list.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int VERSION_4 = 4;

    /**
     * Cached flat agreement list; null means it has not been fetched yet or was cleared by
     * resetCache, and it is only written under the class lock.
     */
    private static PaymentAgreementList paymentAgreementListResponse;
    /**
     * Cached grouped-by-type list, kept by the same rules as the flat list cache.
     */
    private static AllPaymentAgreements allPaymentAgreementsResponse;
    // Name of the serial executor shared by the cached agreement list requests
    private static final String PAYMENT_AGREEMENT_EXECUTOR = "PAYMENT_AGREEMENT_EXECUTOR";
    // Incremented by resetCache(); a response fetched under an older value is not stored
    private static int cacheGeneration;

    static {
        // Each listener registered here only calls resetCache, so lists fetched before an
        // agreement change, a logout or a language change are not served afterwards.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                PaymentAgreementService.resetCache();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                PaymentAgreementService.resetCache();
            }
        }, OnLogoutListener.class);

        // A language change also clears both caches, so the next list request goes to the server
        // instead of reusing the earlier response.
        GenericListener.registerListener(new MobilebankApplication.OnLanguageChangedListener() {
            @Override
            public void onLanguageChanged(Language newLanguage) {
                PaymentAgreementService.resetCache();
            }
        }, MobilebankApplication.OnLanguageChangedListener.class);

        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                resetCache();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                resetCache();
            }
        }, OnLogoutListener.class);
    }


    /**
     * version 2
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, AllPaymentAgreements> getAllPaymentAgreements(IResponseListener<AllPaymentAgreements> paymentAgreementsResponseListener) {
        // In the background, returns the cached grouped list without a request when one is held,
        // and otherwise fetches it and lets the fetcher store it. The task goes to the executor
        // looked up by PAYMENT_AGREEMENT_EXECUTOR, which getPaymentAgreements shares, rather than
        // the default one used by the other methods here.
        return (new AbstractAsync<Void, AllPaymentAgreements>(paymentAgreementsResponseListener) {
            @Override
            protected AllPaymentAgreements doInBackgroundImp(Void... params) throws Exception {

                if (allPaymentAgreementsResponse != null) {
                    return allPaymentAgreementsResponse;
                }

                return getAllPaymentAgreements();
            }
        }).execute(SerialExecutor.getInstance(PAYMENT_AGREEMENT_EXECUTOR));
    }

    /**
     * version 2
     */
    static AllPaymentAgreements getAllPaymentAgreements() throws Exception {
        // No query parameters are added; an empty map is passed rather than null.
        MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<>();
        // Assigning here means any direct call refetches and overwrites the cache, even when a
        // value is already held, unless the cache was reset while the request ran.
        int generation;
        synchronized (PaymentAgreementService.class) {
            generation = cacheGeneration;
        }
        // The request runs outside the lock so that a slow call does not hold up resetCache; if it
        // throws, the cache is left as it was.
        AllPaymentAgreements response = AbstractService.restApiGet("payment/agreements/groupedByType",
                VERSION_2, requestParams, AllPaymentAgreements.class, MediaType.APPLICATION_FORM_URLENCODED);
        synchronized (PaymentAgreementService.class) {
            // Example: generation 5 is read, a logout calls resetCache during the request and
            // makes it 6, so the response is still returned to this caller but is not cached, and
            // the next call fetches again. Only equality is compared, so wrapping past
            // Integer.MAX_VALUE does no harm.
            if (generation == cacheGeneration) {
                allPaymentAgreementsResponse = response;
            }
        }
        return response;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementList> getPaymentAgreements(IResponseListener<PaymentAgreementList> paymentAgreementsResponseListener) {
        // Same cache-or-fetch flow as the grouped list, on the same named executor, for the flat
        // list.
        return (new AbstractAsync<Void, PaymentAgreementList>(paymentAgreementsResponseListener) {
            @Override
            protected PaymentAgreementList doInBackgroundImp(Void... params) throws Exception {

                if (paymentAgreementListResponse != null) {
                    return paymentAgreementListResponse;
                }

                return getPaymentAgreements();
            }
        }).execute(SerialExecutor.getInstance(PAYMENT_AGREEMENT_EXECUTOR));
    }

    static PaymentAgreementList getPaymentAgreements() throws Exception {
        MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<>();
        // Asks the endpoint to include metadata in the flat list, which is fetched at API version
        // 4.
        requestParams.add("withMeta", "true");
        // Stores the response as the cache as a side effect, whether or not a value was already
        // cached, unless the cache was reset while the request ran.
        int generation;
        synchronized (PaymentAgreementService.class) {
            generation = cacheGeneration;
        }
        PaymentAgreementList response = AbstractService.restApiGet("payment/agreements",
                VERSION_4, requestParams, PaymentAgreementList.class, MediaType.APPLICATION_FORM_URLENCODED);
        synchronized (PaymentAgreementService.class) {
            // Same generation check as the grouped list, so a reset during the request leaves this
            // cache empty.
            if (generation == cacheGeneration) {
                paymentAgreementListResponse = response;
            }
        }
        return response;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementSummaries[]> getPaymentAgreementsSummaries(IResponseListener<PaymentAgreementSummaries[]> paymentAgreementSummariesResponseListener) {
        // Never cached: every call makes a fresh request, on the default executor.
        return (new AbstractAsync<Void, PaymentAgreementSummaries[]>(paymentAgreementSummariesResponseListener) {
            @Override
            protected PaymentAgreementSummaries[] doInBackgroundImp(Void... params) throws Exception {
                return getPaymentAgreementsSummaries();
            }
        }).execute();
    }

    /**
     * Get all agreement summaries
     */
    static PaymentAgreementSummaries[] getPaymentAgreementsSummaries() throws Exception {
        // Passes null instead of a parameter map, unlike the cached list fetchers.
        return AbstractService.restApiGet("payment/agreements/summaries",
                VERSION_3, null, PaymentAgreementSummaries[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getPaymentAgreementDetails(IResponseListener<PaymentAgreementDetails> agreementDetailsResponseListener, Object entityKey, final String agreementType) {
        return (new AbstractAsync<Void, PaymentAgreementDetails>(agreementDetailsResponseListener) {
            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {

                // Calls the per-type service synchronously inside this one background task. A type
                // not listed gives a null result, and a null agreementType makes the string switch
                // throw NullPointerException.
                switch (agreementType) {
                    case "REGULAR_TRANSFER":
                        return RegularTransferService.getRegularTransferAgreementDetails(entityKey);

                    case "REGULAR_TRANSFER_3RD_PARTY":
                        return RegularPaymentService.getRegularPaymentAgreementDetails(entityKey);

                    case "BS":
                        return BetalingsserviceService.getBetalingsServiceAgreementDetails(entityKey);

                    case "AVTALE_GIRO":
                        return AvtaleGiroService.getAvtaleGiroAgreementDetails(entityKey);

                    case "EINVOICE":
                        return EInvoiceService.getEinvoiceAgreementDetails(entityKey);

                    case "EINVOICE_MASTER":
                        return EInvoiceService.getEinvoiceMasterAgreementDetails(entityKey);

                    case "ECARD":
                        return ECardService.getEcardAgreementDetails(entityKey);

                    default:
                        return null;

                }
            }
        }).execute();
    }

    /**
     * Rejects an agreement based on the provided agreement type.
     *
     * @return a status message with info to the user
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectPaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, Object payload, final String agreementType) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                StatusMessage result;

                // Handles five types; any other value, including EINVOICE_MASTER and ECARD, leaves
                // the result null and sends no request.
                switch (agreementType) {
                    case "REGULAR_TRANSFER":
                        // The payload is converted with the shared ObjectMapper into the type's
                        // value object only to read its entity key; REGULAR_TRANSFER_3RD_PARTY
                        // converts to the same ValueObjectRegularTransfer class as
                        // REGULAR_TRANSFER.
                        result = RegularTransferService.rejectRegularTransferAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectRegularTransfer.class).getEntityKey());
                        break;
                    case "REGULAR_TRANSFER_3RD_PARTY":
                        result = RegularPaymentService.rejectRegularPaymentAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectRegularTransfer.class).getEntityKey());
                        break;
                    case "BS":
                        result = BetalingsserviceService.rejectBetalingsServiceAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectBetalingsservice.class).getEntityKey());
                        break;
                    case "AVTALE_GIRO":
                        result = AvtaleGiroService.rejectAvtaleGiroAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectAvtaleGiro.class).getEntityKey());
                        break;
                    case "EINVOICE":
                        result = EInvoiceService.rejectEinvoiceAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectEinvoice.class).getEntityKey());
                        break;
                    default:
                        result = null;
                }
                return result;
            }
        }).execute();
    }

    /**
     * Deletes an agreement based on the provided agreement type.
     *
     * @return a status message with info to the user
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deletePaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, Object payload, final String agreementType) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                StatusMessage result;

                // Covers the reject types plus EINVOICE_MASTER; ECARD and unknown types give null
                // without a request.
                switch (agreementType) {

                    case "REGULAR_TRANSFER":
                        result = RegularTransferService.deleteRegularTransferAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectRegularTransfer.class).getEntityKey());
                        break;
                    case "REGULAR_TRANSFER_3RD_PARTY":
                        result = RegularPaymentService.deleteRegularPaymentAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectRegularTransfer.class).getEntityKey());
                        break;
                    case "BS":
                        result = BetalingsserviceService.deleteBetalingsServiceAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectBetalingsservice.class).getEntityKey());
                        break;
                    case "AVTALE_GIRO":
                        result = AvtaleGiroService.deleteAvtaleGiroAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectAvtaleGiro.class).getEntityKey());
                        break;
                    case "EINVOICE":
                        result = EInvoiceService.deleteEinvoiceAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectEinvoice.class).getEntityKey());
                        break;
                    case "EINVOICE_MASTER":
                        result = EInvoiceService.deleteEinvoiceMasterAgreement(ObjectMapperUtils.getObjectMapper().convertValue(payload, ValueObjectEinvoiceMaster.class).getEntityKey());
                        break;
                    default:
                        result = null;
                }
                return result;
            }
        }).execute();
    }

    /**
     * Mark the caches as invalid
     */
    public static synchronized void resetCache() {
        // Bumping the generation under the same class lock that the fetchers use makes any fetch
        // already in flight discard its response instead of filling the caches again.
        cacheGeneration++;
        paymentAgreementListResponse = null;
        allPaymentAgreementsResponse = null;
    }
}
