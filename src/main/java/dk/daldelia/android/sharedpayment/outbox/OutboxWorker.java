package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * A service helper for the Outbox presenter.
 */
public class OutboxWorker extends AbstractWorker<OutboxWorker.Callback> {
	/**
	 * Receives the results of the worker.
	 */
	public interface Callback {
		/**
		 * Called when the (detailed) outbox has been deleted
		 */
		void onDeleted();
	}

	/**
	 * Deletes payments from the outbox.
	 * @param model the model to delete.
	 */
	void delete(OutboxPaymentListItem model) {
		// A second delete while one is running, or a null model, is ignored.
		if (isRunning() || model == null) {
			return;
		}
		running();

		// Deletes exactly one payment, identified by its entity key.
		OutboxService.deletePayments(new Object[] { model.getEntityKey() }, new AbstractResponseListener<Void>(this) {
			@Override
			public void success(Void result) {
				// Called only on success; done() runs afterwards in every case and stops the
				// worker.
				OutboxWorker.this.getCallback().onDeleted();
			}

			@Override
			public void done() {
				super.done();
				OutboxWorker.this.stopped();
			}
		});
	}
}
