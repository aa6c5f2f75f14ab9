package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.RegularTransferOptions;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Static entry points for regular transfer agreements. Each operation has a public async variant
 * that wraps the package-private synchronous variant in an AbstractAsync task bound to the given
 * listener. The synchronous variant performs the REST call on the calling thread.
 */
public class RegularTransferService {
    /**
     * Options are fetched once and then served from this field for the rest of the process.
     * Nothing in this class clears it, so later changes on the server are not seen here until the
     * process restarts.
     */
    private static RegularTransferOptions mRegularTransferOptionsCache;

    /**
     * Fetches all regular transfer agreements asynchronously
     *
     * @param iResponseListener the listener to be notified
     */
    public static AsyncTaskWrapper<Void, PaymentAgreement[]> getRegularTransferAgreements(IResponseListener<PaymentAgreement[]> iResponseListener) {
        AbstractAsync<Void, PaymentAgreement[]> fetchListTask = new AbstractAsync<Void, PaymentAgreement[]>(iResponseListener) {
            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                // Called with no arguments, so this resolves to the synchronous overload rather
                // than back to this method.
                return getRegularTransferAgreements();
            }
        };

        return fetchListTask.execute();
    }

    /**
     * Fetches all regular transfer agreements synchronously
     *
     * @return the array of regular transfer agreements
     * @throws Exception
     */
    static PaymentAgreement[] getRegularTransferAgreements() throws Exception {
        String url = "payment/agreements/regulartransfers";
        return AbstractService.restApiGet(url, PaymentAgreementService.VERSION_2, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Fetches the regular transfer options asynchronously
     *
     * @param iResponseListener the listener to be notified
     */
    public static AsyncTaskWrapper<Void, RegularTransferOptions> getRegularTransferOptions(IResponseListener<RegularTransferOptions> iResponseListener) {
        AbstractAsync<Void, RegularTransferOptions> regularTransferOptionsTask = new AbstractAsync<Void, RegularTransferOptions>(iResponseListener) {
            @Override
            protected RegularTransferOptions doInBackgroundImp(Void... params) throws Exception {
                return getRegularTransferOptions();
            }
        };

        return regularTransferOptionsTask.execute();
    }

    /**
     * Fetches regular transfer options synchronously
     *
     * @return the regular transfer options
     * @throws Exception
     */
    static RegularTransferOptions getRegularTransferOptions() throws Exception {
        // Only a non-null result is kept. If the request throws or returns null, the field stays
        // null and the next call requests again.
        if (mRegularTransferOptionsCache == null) {
            String url = "payment/agreements/regulartransfers/options";
            mRegularTransferOptionsCache = AbstractService.restApiGet(url, PaymentAgreementService.VERSION_1, null, RegularTransferOptions.class, MediaType.APPLICATION_FORM_URLENCODED);
        }

        return mRegularTransferOptionsCache;
    }

    /**
     * Fetches details about a regular transfer agreement asynchronously
     *
     * @param iResponseListener the listener to be notified
     * @param entityKey         the regular transfer agreements entity key
     */
    public static AsyncTaskWrapper<Void, PaymentAgreementDetails> getRegularTransferAgreementDetails(IResponseListener<PaymentAgreementDetails> iResponseListener, final Object entityKey) {
        AbstractAsync<Void, PaymentAgreementDetails> detailsTask = new AbstractAsync<Void, PaymentAgreementDetails>(iResponseListener) {
            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                // entityKey is captured as final and passed unchanged. The request is made when
                // the task runs, not when this method returns.
                return getRegularTransferAgreementDetails(entityKey);
            }
        };

        return detailsTask.execute();
    }

    /**
     * Fetches details about a regular transfer agreement synchronously
     *
     * @param entityKey the regular transfer agreements entity key
     * @return the regular transfer agreement details
     * @throws Exception
     */
    static PaymentAgreementDetails getRegularTransferAgreementDetails(Object entityKey) throws Exception {
        String url = "payment/agreements/regulartransfers/details";
        // Details are requested with POST, and the entity key is sent as the JSON body rather than
        // in the URL.
        return AbstractService.restApiPostJson(url, PaymentAgreementService.VERSION_1, entityKey, PaymentAgreementDetails.class, false);
    }

    /**
     * Deletes an existing regular transfer agreement asynchronously
     *
     * @param iResponseListener the listener to be notified
     * @param entityKey         the regular transfer agreements entity key
     */
    public static AsyncTaskWrapper<Void, StatusMessage> deleteRegularTransferAgreement(IResponseListener<StatusMessage> iResponseListener, final Object entityKey) {
        AbstractAsync<Void, StatusMessage> deleteTask = new AbstractAsync<Void, StatusMessage>(iResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteRegularTransferAgreement(entityKey);
            }
        };

        return deleteTask.execute();
    }

    /**
     * Deletes an existing regular transfer agreement synchronously
     *
     * @param entityKey the regular transfer agreements entity key
     * @return the StatusMessage with information about the status of the call
     * @throws Exception
     */
    static StatusMessage deleteRegularTransferAgreement(Object entityKey) throws Exception {
        String url = "payment/agreements/regulartransfers/delete";
        // reset cache
        PaymentAgreementService.resetCache();
        return AbstractService.restApiPostJson(url, PaymentAgreementService.VERSION_2, entityKey, StatusMessage.class, false);
    }

    /**
     * Rejects a regular transfer agreement asynchronously
     *
     * @param iResponseListener the listener to be notified
     * @param entityKey         the regular transfer agreements entity key
     */
    public static AsyncTaskWrapper<Void, StatusMessage> rejectRegularTransferAgreement(IResponseListener<StatusMessage> iResponseListener, final Object entityKey) {
        AbstractAsync<Void, StatusMessage> rejectTask = new AbstractAsync<Void, StatusMessage>(iResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return rejectRegularTransferAgreement(entityKey);
            }
        };

        return rejectTask.execute();
    }

    /**
     * Rejects a regular transfer agreement synchronously
     *
     * @param entityKey the regular transfer agreements entity key
     * @return the StatusMessage with information about the status of the call
     * @throws Exception
     */
    static StatusMessage rejectRegularTransferAgreement(Object entityKey) throws Exception {
        String url = "payment/agreements/regulartransfers";
        // add parameter
        MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
        // Reject shares its URL with create and update. PUT plus action=REJECT in the query is
        // what separates it from update, which sends PUT with no query parameters.
        urlParams.add("action", "REJECT");

        // reset cache
        PaymentAgreementService.resetCache();
        return AbstractService.restApiPutJson(url, PaymentAgreementService.VERSION_2, entityKey, urlParams, StatusMessage.class, false);
    }

    /**
     * Creates a new regular transfer agreement asynchronously
     *
     * @param iResponseListener             the listener to be notified of the call
     * @param valueObjectRegularTransfer    the regular transfer to create
     */
    public static AsyncTaskWrapper<Void, StatusMessage> createRegularTransferAgreement(IResponseListener<StatusMessage> iResponseListener,
                                                                                       final ValueObjectRegularTransfer valueObjectRegularTransfer) {
        AbstractAsync<Void, StatusMessage> signTask = new AbstractAsync<Void, StatusMessage>(iResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return createRegularTransferAgreement(valueObjectRegularTransfer);
            }
        };

        return signTask.execute();
    }

    /**
     * Creates a new regular transfer agreement synchronously
     *
     * @param valueObjectRegularTransfer   the regular transfer to create
     * @return the StatusMessage with information about the status of the call
     * @throws Exception
     */
    static StatusMessage createRegularTransferAgreement(ValueObjectRegularTransfer valueObjectRegularTransfer) throws Exception {
        String url = "payment/agreements/regulartransfers";

        // reset cache
        PaymentAgreementService.resetCache();
        // Create is a POST to the same URL that update and reject send PUT to.
        return AbstractService.restApiPostJson(url, PaymentAgreementService.VERSION_2, valueObjectRegularTransfer, StatusMessage.class, false);
    }

    /**
     * Updates a regular transfer agreement asynchronously
     *
     * @param iResponseListener             the listener to be notified of the call
     * @param valueObjectRegularTransfer    the regular transfer to update
     */
    public static AsyncTaskWrapper<Void, StatusMessage> updateRegularTransferAgreement(IResponseListener<StatusMessage> iResponseListener,
                                                                                       final ValueObjectRegularTransfer valueObjectRegularTransfer) {
        AbstractAsync<Void, StatusMessage> signTask = new AbstractAsync<Void, StatusMessage>(iResponseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return updateRegularTransferAgreement(valueObjectRegularTransfer);
            }
        };

        return signTask.execute();
    }

    /**
     * Updates a regular transfer agreement synchronously
     *
     * @param valueObjectRegularTransfer    the regular transfer to update
     * @return the StatusMessage with information about the status of the call
     * @throws Exception
     */
    static StatusMessage updateRegularTransferAgreement(ValueObjectRegularTransfer valueObjectRegularTransfer) throws Exception {
        String url = "payment/agreements/regulartransfers";

        // reset cache
        PaymentAgreementService.resetCache();
        // Null query parameters: without an action parameter this PUT is an update, not a reject.
        return AbstractService.restApiPutJson(url, PaymentAgreementService.VERSION_2, valueObjectRegularTransfer, null, StatusMessage.class, false);
    }
}
