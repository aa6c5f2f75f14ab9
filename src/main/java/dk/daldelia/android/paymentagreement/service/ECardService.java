/*
 * Reads eCard payment agreements over REST: a list from payment/agreements/ecards and details for
 * one key. Each public method wraps its static counterpart in an AbstractAsync and returns the
 * started wrapper. The list call runs on a SerialExecutor taken by name, and the details call uses
 * the no-argument execute(). Both requests use PaymentAgreementService.VERSION_1.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;

public class ECardService {

	/**
	 * Name under which SerialExecutor.getInstance looks up the executor that every eCard list
	 * fetch runs on.
	 */
	private static final String ECARD_EXECUTOR = "ECARD_EXECUTOR";

	/**
	 * Passing the named executor to execute means all list requests share that one executor,
	 * unlike the details call.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEcardAgreements(final IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {
			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getEcardAgreements();
			}
		}.execute(SerialExecutor.getInstance(ECARD_EXECUTOR));
	}

	static PaymentAgreement[] getEcardAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/ecards", PaymentAgreementService.VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Started with the no-argument execute(), so it does not go through the eCard executor.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEcardAgreementDetails(final IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getEcardAgreementDetails(entityKey);
			}
		}.execute();
	}

	/**
	 * Details are requested with restApiPostJson, with the key as its payload argument, rather
	 * than with a GET.
	 */
	static PaymentAgreementDetails getEcardAgreementDetails(final Object key) throws Exception {
		return AbstractService.restApiPostJson("payment/agreements/ecards/details", PaymentAgreementService.VERSION_1, key, PaymentAgreementDetails.class, false);
	}

}
