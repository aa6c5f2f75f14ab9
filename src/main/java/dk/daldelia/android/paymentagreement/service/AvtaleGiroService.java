/*
 * Calls the AvtaleGiro REST endpoints under payment/agreements/avtalegiro to list offers and
 * agreements, fetch details, create, update, delete, and reject, block or unblock an agreement.
 * Each public method builds an AbstractAsync whose doInBackgroundImp calls the static method of
 * the same name (creation goes through updateNewAvtaleGiroAgreement), then starts it with
 * execute() and returns the wrapper. The listener it receives is handed to the AbstractAsync
 * constructor. The static methods do the blocking call through AbstractService and throw on
 * failure. Reads use PaymentAgreementService.VERSION_1 and writes use VERSION_2.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AvtaleGiroService {

	/**
	 * The static overload does the request on the task's background step, so the caller gets the
	 * wrapper at once instead of the offers array.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, ValueObjectNewAvtaleGiro[]> getAvtaleGiroSuggestions(final IResponseListener<ValueObjectNewAvtaleGiro[]> responseListener) {
		return new AbstractAsync<Void, ValueObjectNewAvtaleGiro[]>(responseListener) {
			@Override
			protected ValueObjectNewAvtaleGiro[] doInBackgroundImp(Void... params) throws Exception {
				return getAvtaleGiroSuggestions();
			}
		}.execute();
	}

	/**
	 * Plain GET with no parameters; the response body is mapped to an array of new-agreement
	 * offers.
	 */
	static ValueObjectNewAvtaleGiro[] getAvtaleGiroSuggestions() throws Exception {
		return AbstractService.restApiGet("payment/agreements/avtalegiro/offers", PaymentAgreementService.VERSION_1, null, ValueObjectNewAvtaleGiro[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	static PaymentAgreement[] getAvtaleGiroAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getAvtaleGiroAgreements(final IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {
			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getAvtaleGiroAgreements();
			}
		}.execute();
	}

	/**
	 * entityKey is captured as final so the anonymous task can pass it along once it runs in the
	 * background.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getAvtaleGiroAgreementDetails(final IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getAvtaleGiroAgreementDetails(entityKey);
			}
		}.execute();
	}

	/**
	 * Details are fetched with restApiPostJson rather than a GET, with the key as its payload
	 * argument, against the VERSION_1 endpoint.
	 */
	static PaymentAgreementDetails getAvtaleGiroAgreementDetails(final Object key) throws Exception {
		return AbstractService.restApiPostJson("payment/agreements/avtalegiro/details", PaymentAgreementService.VERSION_1, key, PaymentAgreementDetails.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteAvtaleGiroAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return deleteAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * The cache is reset before the request is made, so it is already cleared even if the POST
	 * then throws.
	 */
	static StatusMessage deleteAvtaleGiroAgreement(final Object entityKey) throws Exception {
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPostJson("payment/agreements/avtalegiro/delete", PaymentAgreementService.VERSION_2, entityKey, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectAvtaleGiroAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return rejectAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * Reject, block and unblock all PUT to the same path with the same key; only the single
	 * "action" entry in the map tells the server which one is meant.
	 */
	static StatusMessage rejectAvtaleGiroAgreement(final Object entityKey) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("action", "REJECT");

		// Cache reset comes before the PUT, so later reads do not reuse agreement data cached
		// before the change.
		PaymentAgreementService.resetCache();
		return AbstractService.restApiPutJson("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_2, entityKey, map, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> blockAvtaleGiroAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return blockAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * Same request as reject, with "action" set to BLOCK.
	 */
	static StatusMessage blockAvtaleGiroAgreement(final Object entityKey) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("action", "BLOCK");

		PaymentAgreementService.resetCache();
		return AbstractService.restApiPutJson("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_2, entityKey, map, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> unblockAvtaleGiroAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return unblockAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	/**
	 * Same request as reject, with "action" set to UNBLOCK.
	 */
	static StatusMessage unblockAvtaleGiroAgreement(final Object entityKey) throws Exception {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		map.add("action", "UNBLOCK");

		PaymentAgreementService.resetCache();
		return AbstractService.restApiPutJson("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_2, entityKey, map, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateAvtaleGiroAgreement(final IResponseListener<StatusMessage> responseListener, final ValueObjectAvtaleGiro valueObjectAvtaleGiro) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateAvtaleGiroAgreement(valueObjectAvtaleGiro);
			}
		}.execute();
	}

	/**
	 * Sends the whole value object where the status calls pass the key, and passes null in place
	 * of the action map.
	 */
	static StatusMessage updateAvtaleGiroAgreement(final ValueObjectAvtaleGiro valueObjectAvtaleGiroNew) throws Exception {
		PaymentAgreementService.resetCache();
		return AbstractService.restApiPutJson("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_2, valueObjectAvtaleGiroNew, null, StatusMessage.class, false);
	}

	/**
	 * This factory takes an AbstractTransactionResponseListener instead of a plain
	 * IResponseListener, and its background step calls updateNewAvtaleGiroAgreement.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createAvtaleGiroAgreement(final AbstractTransactionResponseListener responseListener, final ValueObjectNewAvtaleGiro valueObjectNewAvtaleGiroNew) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateNewAvtaleGiroAgreement(valueObjectNewAvtaleGiroNew);
			}
		}.execute();
	}

	/**
	 * Creation is a JSON POST to the collection path, where updates use a PUT to that path.
	 */
	static StatusMessage updateNewAvtaleGiroAgreement(final ValueObjectNewAvtaleGiro valueObjectAvtaleGiroNew) throws Exception {
		return AbstractService.restApiPostJson("payment/agreements/avtalegiro", PaymentAgreementService.VERSION_2, valueObjectAvtaleGiroNew, StatusMessage.class, false);
	}

}
