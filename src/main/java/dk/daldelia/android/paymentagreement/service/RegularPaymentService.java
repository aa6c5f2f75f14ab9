/*
 * Wraps the REST endpoints for third-party regular transfers: list, options, details, create,
 * update, reject and delete. Each public async method runs the static method of the same name in
 * an AbstractAsync task on the default executor and reports to the given listener. Reads use API
 * version 1 and changes use version 2. Every changing call first clears PaymentAgreementService's
 * list caches, while the options response is kept in its own static field that nothing here
 * clears.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.RegularTransferOptions;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class RegularPaymentService {

    /**
     * Options are fetched once and then reused; PaymentAgreementService.resetCache does not touch
     * this field, so it lasts for the life of the class.
     */
    private static RegularTransferOptions mRegularTransferOptionsCache;

    /**
     * All members are static; an instance holds no state.
     */
    public RegularPaymentService() {
    }

    /**
     * Gets payment agreements.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getRegularPaymentAgreements(IResponseListener<PaymentAgreement[]> paymentAgreementResponse) {
        return (new AbstractAsync<Void, PaymentAgreement[]>(paymentAgreementResponse) {
            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                return getRegularPaymentAgreements();
            }
        }).execute();
    }

    /**
     * API GET Request to fetch Regular Payment Agreements.
     * <p/>
     * Version 1
     *
     * @return PaymentAgreement[].
     */
    static PaymentAgreement[] getRegularPaymentAgreements() throws Exception {
        // Sends no parameters and returns the response array as it is.
        return AbstractService.restApiGet("payment/agreements/regular-transfers-3rd-party",
                PaymentAgreementService.VERSION_1, null, PaymentAgreement[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Gets regular payment options.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, RegularTransferOptions> getRegularPaymentOptions(IResponseListener<RegularTransferOptions> paymentOptionsResponseIResponseListener) {
        return (new AbstractAsync<Void, RegularTransferOptions>(paymentOptionsResponseIResponseListener) {
            @Override
            protected RegularTransferOptions doInBackgroundImp(Void... params) throws Exception {
                return getRegularPaymentOptions();
            }
        }).execute();
    }

    /**
     * Get regular payment options, cached after the first fetch.
     *
     * @return RegularTransferOptions
     */
    static RegularTransferOptions getRegularPaymentOptions() throws Exception {
        // Null means the options have not been fetched yet; if the request throws, the field stays
        // null and the next call tries again.
        if (mRegularTransferOptionsCache == null) {
            mRegularTransferOptionsCache = AbstractService.restApiGet("payment/agreements/regular-transfers-3rd-party/options",
                    PaymentAgreementService.VERSION_1, null, RegularTransferOptions.class, MediaType.APPLICATION_FORM_URLENCODED);
        }
        return mRegularTransferOptionsCache;
    }

    /**
     * Gets regular payment agreement details.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getRegularPaymentAgreementDetails(IResponseListener<PaymentAgreementDetails> paymentAgreementDetailsResponseListener, final Object entityKey) {
        return (new AbstractAsync<Void, PaymentAgreementDetails>(paymentAgreementDetailsResponseListener) {
            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                return getRegularPaymentAgreementDetails(entityKey);
            }
        }).execute();
    }

    /**
     * API POST Request to fetch Regular Payment Agreement Details.
     * <p/>
     * Version 1
     *
     * @return PaymentAgreementDetails.
     */
    static PaymentAgreementDetails getRegularPaymentAgreementDetails(Object entityKey) throws Exception {
        // Details are read with a POST whose JSON body is the entity key given by the caller, such
        // as the type dispatcher in PaymentAgreementService.
        return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party/details",
                PaymentAgreementService.VERSION_1, entityKey, PaymentAgreementDetails.class, false);
    }

    /**
     * Deletes a regular payment agreement asynchronously
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteRegularPaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, final Object entityKey) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteRegularPaymentAgreement(entityKey);
            }
        }).execute();
    }

    /**
     * Deletes a regular payment agreement.
     *
     * @return StatusMessage
     */
    static StatusMessage deleteRegularPaymentAgreement(Object entityKey) throws Exception {
        // The caches are cleared before the request is sent, so they are cleared even when the
        // delete then fails, and the next list request fetches again.
        PaymentAgreementService.resetCache();

        // Delete is a POST to a /delete sub-path with the entity key as the body, not a PUT with
        // an action parameter.
        return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party/delete",
                PaymentAgreementService.VERSION_2, entityKey, StatusMessage.class, false);
    }

    /**
     * Rejects a regular payment agreement asynchronously
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectRegularPaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, final Object entityKey) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return rejectRegularPaymentAgreement(entityKey);
            }
        }).execute();
    }

    /**
     * Reject Regular Payment Agreement.
     *
     * @return StatusMessage
     */
    static StatusMessage rejectRegularPaymentAgreement(Object entityKey) throws Exception {
        MultiValueMap<String, String> requestParams = new LinkedMultiValueMap<>();
        // Parameters expected by API to reject agreement
        requestParams.add("action", "REJECT");
        PaymentAgreementService.resetCache();

        // Reject is a PUT to the collection path with the entity key as the body, and the action
        // parameter selects rejection.
        return AbstractService.restApiPutJson("payment/agreements/regular-transfers-3rd-party",
                PaymentAgreementService.VERSION_2, entityKey, requestParams, StatusMessage.class, false);
    }

    /**
     * Creates a Regular Payment Agreement asynchronously
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createRegularPaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, final ValueObjectRegularTransfer valueObjectRegularTransfer) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return createRegularPaymentAgreement(valueObjectRegularTransfer);
            }
        }).execute();
    }

    /**
     * Creates a Regular Payment Agreement.
     *
     * @return StatusMessage
     */
    static StatusMessage createRegularPaymentAgreement(ValueObjectRegularTransfer valueObjectRegularPayment) throws Exception {
        // Create POSTs the whole value object to the collection path, the same path that update
        // and reject send a PUT to.
        PaymentAgreementService.resetCache();

        return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party",
                PaymentAgreementService.VERSION_2, valueObjectRegularPayment, StatusMessage.class, false);
    }

    /**
     * Updates a Regular Payment Agreement asynchronously
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateRegularPaymentAgreement(IResponseListener<StatusMessage> statusMessageIResponseListener, final ValueObjectRegularTransfer valueObjectRegularTransfer) {
        return (new AbstractAsync<Void, StatusMessage>(statusMessageIResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return updateRegularPaymentAgreement(valueObjectRegularTransfer);
            }
        }).execute();
    }

    /**
     * Updates a Regular Payment Agreement.
     *
     * @return StatusMessage
     */
    public static StatusMessage updateRegularPaymentAgreement(ValueObjectRegularTransfer valueObjectRegularPayment) throws Exception {
        // Unlike the other synchronous calls here, this one is public, so code outside the package
        // can run it on the calling thread; the caches are still cleared first.
        PaymentAgreementService.resetCache();

        // A null map is passed, so unlike reject, the PUT carries no action parameter.
        MultiValueMap<String, String> requestParams = null;
        return AbstractService.restApiPutJson("payment/agreements/regular-transfers-3rd-party",
                PaymentAgreementService.VERSION_2, valueObjectRegularPayment, requestParams, StatusMessage.class, false);
    }

}
