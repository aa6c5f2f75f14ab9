/*
 * Calls the Betalingsservice REST endpoints under payment/agreements/betalingsservice to list
 * agreements, fetch details, create, update, delete and reject them. Each public method builds an
 * AbstractAsync whose doInBackgroundImp calls the static method of the same name, then starts it
 * with execute() and returns the wrapper. The listener goes to the AbstractAsync constructor.
 * Every write method calls PaymentAgreementService.resetCache before sending its request and uses
 * VERSION_2. The reads use VERSION_1.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class BetalingsserviceService {

	/**
	 * Returns the wrapper at once; the list is fetched later on the task's background step.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getBetalingsServiceAgreements(final IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {
			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getBetalingsServiceAgreements();
			}
		}.execute();
	}

	/**
	 * Plain GET with no parameters; the body is mapped to a PaymentAgreement array.
	 */
	static PaymentAgreement[] getBetalingsServiceAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/betalingsservice", PaymentAgreementService.VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getBetalingsServiceAgreementDetails(final IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getBetalingsServiceAgreementDetails(entityKey);
			}
		}.execute();
	}

	/**
	 * Details come from restApiPostJson with the key as its payload argument, not from a GET.
	 */
	static PaymentAgreementDetails getBetalingsServiceAgreementDetails(final Object key) throws Exception {
		return AbstractService.restApiPostJson("payment/agreements/betalingsservice/details", PaymentAgreementService.VERSION_1, key, PaymentAgreementDetails.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteBetalingsServiceAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return deleteBetalingsServiceAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * Delete is a POST to a separate "/delete" path, not a PUT with an action value.
	 */
	static StatusMessage deleteBetalingsServiceAgreement(final Object entityKey) throws Exception {
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPostJson("payment/agreements/betalingsservice/delete", PaymentAgreementService.VERSION_2, entityKey, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectBetalingsServiceAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return rejectBetalingsServiceAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * The map holds one "action" entry, REJECT, and is passed with the key in the PUT; unlike the
	 * AvtaleGiro service, this one has no block or unblock calls.
	 */
	static StatusMessage rejectBetalingsServiceAgreement(final Object entityKey) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("action", "REJECT");

		// The reset comes before the PUT, so the cache is cleared even when the request throws.
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPutJson("payment/agreements/betalingsservice", PaymentAgreementService.VERSION_2, entityKey, map, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createBetalingsserviceAgreement(final IResponseListener<StatusMessage> responseListener, final ValueObjectBetalingsservice valueObjectBetalingsservice) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return createBetalingsserviceAgreement(valueObjectBetalingsservice);
			}
		}.execute();
	}

	/**
	 * Creation is a POST of the value object to the collection path, and the cache is cleared
	 * first.
	 */
	static StatusMessage createBetalingsserviceAgreement(final ValueObjectBetalingsservice valueObjectBetalingsserviceNew) throws Exception {
		PaymentAgreementService.resetCache();
		return AbstractService.restApiPostJson("payment/agreements/betalingsservice", PaymentAgreementService.VERSION_2, valueObjectBetalingsserviceNew, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateBetalingsserviceAgreement(final IResponseListener<StatusMessage> responseListener, final ValueObjectBetalingsservice valueObjectBetalingsservice) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateBetalingsserviceAgreement(valueObjectBetalingsservice);
			}
		}.execute();
	}

	/**
	 * Update is a PUT of the value object to that path, with null in place of the action map used
	 * by reject.
	 */
	static StatusMessage updateBetalingsserviceAgreement(final ValueObjectBetalingsservice valueObjectBetalingsserviceNew) throws Exception {
		PaymentAgreementService.resetCache();
		return AbstractService.restApiPutJson("payment/agreements/betalingsservice", PaymentAgreementService.VERSION_2, valueObjectBetalingsserviceNew, null, StatusMessage.class, false);
	}

}
