/*
 * Details screen for a bank group whose items are e-faktura models. It builds its launch Intent
 * through the shared addExtras helper and supplies its own menu and details fragment. After an
 * update it queues a fresh e-faktura list request through the common task worker and then closes.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.CommonTaskWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public class EikaEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

	static Intent getLauncherIntent(Context ctx, String id, EPaymentViewModel[] payments) {
		return addExtras(
				new Intent(ctx, EikaEPaymentDetailsActivity.class), id, payments);
	}

	@Override
	public int getEPaymentMenuLayout() {
		return R.menu.epayment_details_menu_no;
	}

	@Override
	AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel epayment) {
		// Copies the current amount into the original amount before the fragment is built, so the
		// fragment starts with both values equal.
		epayment.setOrigAmount(epayment.getAmount());
		return EikaEPaymentDetailsFragment.newInstance(epayment);
	}

	@Override
	public void epaymentUpdated(EPaymentViewModel currentEpayment) {
		commonTaskWorker.execute(new CommonTaskWorker.Executor<EFakturaModel[]>() {
			@Override
			public void execute(AbstractResponseListener<EFakturaModel[]> responseListener) {
				EPaymentService.getEFakturaList(responseListener);
			}
		});
		// finish is called right after the request is queued, without waiting for it to complete.
		finish();
	}

	/**
	 * Errors from the list request are ignored here.
	 */
	@Override
	public void error(NetworkError networkError, EPaymentViewModel[] payments) {
		//Do nothing
	}
}
