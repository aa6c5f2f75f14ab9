/*
 * Date step for an e-payment that relies on the shared date fragment and only adds factories
 * putting the starting date into its arguments.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

import java.util.Date;

public class EPaymentDateFragment extends AbstractDateFragment {


	@Override
	protected void onCreateView(final Bundle savedInstanceState) {
		// No-OP
	}

	/**
	 * Factory method.
	 */
	static EPaymentDateFragment newInstance(Date date) {
		EPaymentDateFragment f = new EPaymentDateFragment();
		f.setArguments(newArguments(date));
		return f;
	}

	/**
	 * Factory method.
	 *
	 * @param currentDate time in milliseconds.
	 */
	static EPaymentDateFragment newInstance(long currentDate) {
		// Converts epoch milliseconds to a Date and reuses the other factory, so both paths store
		// the same argument form.
		return newInstance(new Date(currentDate));
	}
}
