/*
 * Amount step for an e-payment, built on the shared amount fragment that keeps the amount and
 * account. It switches the status label depending on whether an account is known, and enables the
 * keyboard's secondary button only while the amount is above zero.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;

/**
 * Fragment interface for picking amount for a new
 * or edited epayment.
 */
public class EPaymentAmountFragment extends AbstractAmountFragment {

	public static EPaymentAmountFragment newInstance(long amount, Account account) {
		EPaymentAmountFragment f = new EPaymentAmountFragment();
		f.setArguments(newArguments(account, amount));
		return f;
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		// No-OP
	}

	@Override
	protected void setAccount(Account account) {
		getStatus().setText(
				account == null? R.string.epayment_amountHint_label :
				R.string.epayment_amountNewBalance_label);

		super.setAccount(account);

		// The limit is marked defined only when an account exists; with a null account the hint
		// label above is shown and no limit applies.
		setLimitDefined(account != null);
	}

	@Override
	protected void changed() {
		getKeyboard().getSecondaryButton().setEnabled(isValid());
	}

	@Override
	protected boolean isValid() {
		// Zero and negative amounts are rejected, so the secondary button stays disabled until a
		// positive amount is entered.
		return getNumericAmount() > 0;
	}
}
