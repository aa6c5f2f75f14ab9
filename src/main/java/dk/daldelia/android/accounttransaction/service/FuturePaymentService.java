/*
 * Runs future-payment requests against a REST backend in background tasks and keeps a cache of
 * pending-transfer lists, one per request key. The cache is a static map guarded by the class
 * lock, and reset swaps in a fresh map. Reset runs when the agreement changes, on logout, on
 * account reset, before a payment-card detail fetch, and after each successful delete, deactivate,
 * reactivate or pay. Those four changing calls first notify Callback listeners through
 * GenericListener. The clearing-choice lookup turns two server flags into the list of choices
 * offered for clearing a payment.
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoiceModel;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentRequest;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;

public class FuturePaymentService {
	static {
		// Clear the cached future payments whenever the agreement, session or accounts change
		GenericListener.registerListener(new OnAgreementChangedListener() {
			@Override
			public void agreementChanged() {
				reset();
			}
		}, OnAgreementChangedListener.class);

		GenericListener.registerListener(new OnLogoutListener() {
			@Override
			public void loggedOut(SessionHandler session) {
				reset();
			}
		}, OnLogoutListener.class);

		AccountService.registerOnAccountResetListener(new AccountService.OnAccountReset() {
			@Override
			public void accountReset() {
				reset();
			}
		});
	}

	/**
	 * Replaces the map instead of clearing it. A getFuturePayments call that took its snapshot
	 * before the reset can then tell by reference comparison that its map is stale.
	 */
	private static synchronized void reset() {
		futurePaymentsMap = new HashMap<String, PendingTransfer>();
	}

	/**
	 * Pending-transfer lists keyed by entity request key. The map is read, written and replaced
	 * only while holding the FuturePaymentService class lock.
	 */
	private static Map<String, PendingTransfer> futurePaymentsMap = new HashMap<String, PendingTransfer>();

	/**
	 * Returns nothing, so the caller cannot keep the task wrapper. The key goes in as the task's
	 * single parameter and is read back as params[0].
	 */
	public static void getFuturePayments(final IResponseListener<PendingTransfer> listener, String entityRequestKey) {
		new AbstractAsync<String, PendingTransfer>(listener) {
			@Override
			protected PendingTransfer doInBackgroundImp(String... params) throws Exception {
				return getFuturePayments(params[0]);
			}
		}.execute(entityRequestKey);
	}

	/**
	 * Serves from the cache when it can and calls the server only on a miss.
	 */
	static PendingTransfer getFuturePayments(String entityRequestKey) throws Exception {
		PendingTransfer pt;
		Map<String, PendingTransfer> map;
		// Reads the map reference and the entry under one lock, so the later identity check
		// compares against the same map that was read.
		synchronized (FuturePaymentService.class) {
			map = futurePaymentsMap;
			pt = map.get(entityRequestKey);
		}
		// A cached null counts as a miss, so a null reply stored earlier leads to a fresh request.
		if (pt != null) return pt;

		FuturePaymentRequest requestKey = new FuturePaymentRequest(entityRequestKey);
		// The network call runs outside the lock, so other cache users are not blocked while it
		// waits.
		pt = AbstractService.restApiPostJson("futurepayment/list", 1, requestKey, PendingTransfer.class, false);
		synchronized (FuturePaymentService.class) {
			// Stores the result only if no reset happened meanwhile. For example, if logout fires
			// during the request, futurePaymentsMap is by then a new map and the check fails. The
			// result is still returned but is not cached, so the new map never holds data fetched
			// before the reset.
			if (map == futurePaymentsMap) futurePaymentsMap.put(entityRequestKey, pt);
		}
		return pt;
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, FuturePaymentDetails> getFuturePaymentTransferDetail(final IResponseListener<FuturePaymentDetails> listener, final Object entityRequestKey) {
		return new AbstractAsync<Void, FuturePaymentDetails>(listener) {
			@Override
			protected FuturePaymentDetails doInBackgroundImp(Void... params) throws Exception {
				return getFuturePaymentTransferDetail(entityRequestKey);
			}
		}.execute();
	}

	static FuturePaymentDetails getFuturePaymentTransferDetail(Object entityRequestKey) throws Exception {
		return AbstractService.<FuturePaymentDetails>restApiPostJson("futurepayment/transferDetails", 1, entityRequestKey, FuturePaymentDetails.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, FuturePaymentDetails> getFuturePaymentPaymentCardDetail(final IResponseListener<FuturePaymentDetails> listener, final Object entityRequestKey) {
		return new AbstractAsync<Void, FuturePaymentDetails>(listener) {
			@Override
			protected FuturePaymentDetails doInBackgroundImp(Void... params) throws Exception {
				return getFuturePaymentPaymentCardDetail(entityRequestKey);
			}
		}.execute();
	}

	/**
	 * Clears the whole future-payments cache before fetching card details, so the next list
	 * request goes to the server.
	 */
	static FuturePaymentDetails getFuturePaymentPaymentCardDetail(Object entityRequestKey) throws Exception {
		reset();
		return AbstractService.<FuturePaymentDetails>restApiPostJson("futurepayment/paymentCardDetails", 1, entityRequestKey, FuturePaymentDetails.class, false);
	}

	/**
	 * The REST call, notification and reset all happen in the background step. If the request
	 * throws, neither listeners nor the cache are touched, and the exception reaches the task.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Object, StatusMessage> deleteFuturePayment(final IResponseListener<StatusMessage> listener, final Object entityKey) {
		return new AbstractAsync<Object, StatusMessage>(listener) {
			@Override
			protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
				try {
					StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/delete", 2, entityKey, StatusMessage.class, true);
					// Listeners are told before the cache is cleared.
					notifyFuturePaymentDeleted();
					reset();
					return statusMessage;
				} finally {
				}
			}

			// Asks GenericListener to call futurePaymentDetailsDeleted on the Callback listeners
			// it holds.
			private void notifyFuturePaymentDeleted() {
				GenericListener.notify(new GenericListener.Visitor<Callback>() {
					@Override
					public void visit(Callback element) {
						element.futurePaymentDetailsDeleted();
					}
				}, Callback.class);
			}
		}.execute();
	}

	/**
	 * The key is also passed to execute, but the background step uses the captured
	 * requestEntityKey and ignores params.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Object, StatusMessage> stopFuturePayment(final IResponseListener<StatusMessage> listener, final Object requestEntityKey) {
		return new AbstractAsync<Object, StatusMessage>(listener) {
			@Override
			protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
				try {
					StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/deactivate", 2, requestEntityKey, StatusMessage.class, true);
					notifyFuturePaymentStopped();
					reset();
					return statusMessage;
				} finally {
				}
			}

			private void notifyFuturePaymentStopped() {
				GenericListener.notify(new GenericListener.Visitor<Callback>() {
					@Override
					public void visit(Callback element) {
						element.futurePaymentDetailsStopped();
					}
				}, Callback.class);
			}
		}.execute(requestEntityKey);
	}

	/**
	 * Same steps as stopFuturePayment, using the reactivate endpoint and the restored callback.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Object, StatusMessage> restoreFuturePayment(final IResponseListener<StatusMessage> listener, final Object requestEntityKey) {
		return new AbstractAsync<Object, StatusMessage>(listener) {
			@Override
			protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
				try {
					StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/reactivate", 2, requestEntityKey, StatusMessage.class, true);
					notifyFuturePaymentRestored();
					reset();
					return statusMessage;
				} finally {
				}
			}

			private void notifyFuturePaymentRestored() {
				GenericListener.notify(new GenericListener.Visitor<Callback>() {
					@Override
					public void visit(Callback element) {
						element.futurePaymentDetailsRestored();
					}
				}, Callback.class);
			}
		}.execute(requestEntityKey);
	}

	/**
	 * Builds the request body inside the background step from the captured arguments. The body is
	 * a map holding the chosen clearing choice and the payment's entity key.
	 */
	public static AbstractAsync.AsyncTaskWrapper<FuturePaymentDetails, StatusMessage> payFuturePayment(final IResponseListener<StatusMessage> listener, final FuturePaymentDetails futurePaymentDetails, final FuturePaymentClearingChoice clearingChoice) {
		return new AbstractAsync<FuturePaymentDetails, StatusMessage>(listener) {
			@Override
			protected StatusMessage doInBackgroundImp(FuturePaymentDetails... params) throws Exception {
				HashMap< String, Object > parameters = new HashMap< String, Object >();
				parameters.put( "clearingChoice", clearingChoice );
				parameters.put( "paymentIdentification", futurePaymentDetails.getEntityKey() );
				try {
					StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/pay", 2, parameters, StatusMessage.class, true);
					// As with the other changing calls, listeners are notified before the cache
					// reset, and neither happens if the post throws.
					notifyFuturePaymentPayed();
					reset();
					return statusMessage;
				} finally {
				}
			}

			private void notifyFuturePaymentPayed() {
				GenericListener.notify(new GenericListener.Visitor<Callback>() {
					@Override
					public void visit(Callback element) {
						element.futurePaymentDetailsPayed();
					}
				}, Callback.class);
			}
		}.execute(futurePaymentDetails);
	}

	/**
	 * Wraps the synchronous getClearingChoice. The reply is not cached, so every call makes a new
	 * GET.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, FuturePaymentClearingChoice[]> getClearingChoice(final IResponseListener<FuturePaymentClearingChoice[]> listener) {
		return new AbstractAsync<Void, FuturePaymentClearingChoice[]>(listener) {
			@Override
			protected FuturePaymentClearingChoice[] doInBackgroundImp(Void... params) throws Exception {
				return getClearingChoice();
			}
		}.execute();
	}

	/**
	 * Standard is always offered and always comes first. The sameDay flag adds Intraday and the
	 * straks flag adds Express, in that order. For example, sameDay true and straks false gives
	 * Standard, Intraday, and both false gives Standard alone.
	 */
	static FuturePaymentClearingChoice[] getClearingChoice() throws Exception {
		FuturePaymentClearingChoiceModel model = AbstractService.<FuturePaymentClearingChoiceModel>restApiGet("payment/clearingChoices", 2, null, FuturePaymentClearingChoiceModel.class, MediaType.APPLICATION_FORM_URLENCODED);
		if (model.isSameDay() && model.isStraks()) {
			return new FuturePaymentClearingChoice[] {
					FuturePaymentClearingChoice.Standard,
					FuturePaymentClearingChoice.Intraday,
					FuturePaymentClearingChoice.Express
			};
		} else if (model.isSameDay()) {
			return new FuturePaymentClearingChoice[] {
					FuturePaymentClearingChoice.Standard,
					FuturePaymentClearingChoice.Intraday
			};
		} else if (model.isStraks()) {
			return new FuturePaymentClearingChoice[] {
					FuturePaymentClearingChoice.Standard,
					FuturePaymentClearingChoice.Express
			};
		}
		return new FuturePaymentClearingChoice[] {
				FuturePaymentClearingChoice.Standard
		};
	}

	/**
	 * Implemented by listeners registered with GenericListener. Each method is called from the
	 * background step of its task, only after the matching server call has returned without
	 * throwing.
	 */
	public static interface Callback {
		void futurePaymentDetailsDeleted();

		void futurePaymentDetailsPayed();

		void futurePaymentDetailsStopped();

		void futurePaymentDetailsRestored();
	}
}
