package dk.daldelia.android.sharedpayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;

/**
 * Amount fragment that uses AbstractAmountFragment. This class can receive the
 * account id used for paying the amount and displays it.
 * 
 */
public class AmountFragment extends AbstractAmountFragment {

	private static final String DATA_ACCOUNT_ID = AmountFragment.class.getName() + ".AccountId";

	@Override
	public void changed() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void setAccount(final Account account) {
		// The labels are hidden in onCreateView until an account exists. They are shown again only
		// when the first account is set and the view exists.
		if ((getAccount() == null) && (getView() != null) && (getRemaindingAmount() != null)) {
			getRemaindingAmount().setVisibility(View.VISIBLE);
			getStatus().setVisibility(View.VISIBLE);
		}

		super.setAccount(account);

		notifyDataSetChanged();
	}

	@Override
	public void onCreateView(final Bundle savedInstanceState) {
		getStatus().setText(R.string.sharedpayment_amountNewBalance_label);

		/* If account is already set, then we do not need to hide the remainding label */
		if (getAccount() != null) {
			notifyDataSetChanged();
		} else {
			// The labels stay invisible rather than gone, so the layout keeps its space until an
			// account is known.
			getRemaindingAmount().setVisibility(View.INVISIBLE);
			getStatus().setVisibility(View.INVISIBLE);

			final String accountId = getArguments().getString(DATA_ACCOUNT_ID);
			// An absent or empty id means no preselected account.
			if (!TextUtils.isEmpty(accountId)) {
				setAccount(AccountService.getAccountById(accountId));
			}
		}
	}

	@Override
	public long getMaximumLimit() {
		// This allows any amount up to Integer.MAX_VALUE, even though the return type is long.
		return Integer.MAX_VALUE;
	}

	/**
	 * Creates a new transfer amount fragment.
	 * 
	 * @param transferAmount
	 *            Amount to transfer
	 * @param fromAccountId
	 *            Expected account id, or null.
	 * @return New instance of the fragment
	 */
	public static AmountFragment newInstance(final long transferAmount, final String fromAccountId) {
		final AmountFragment f = new AmountFragment();
		final Bundle args = getArguments(transferAmount, fromAccountId);

		f.setArguments(args);
		return f;
	}

	/**
	 * Create the arguments for the instance
	 * 
	 * @param transferAmount
	 *            Amount to transfer
	 * @param accountId
	 *            Expected account id, or null.
	 * @return Arguments bundle
	 */
	protected static Bundle getArguments(final long transferAmount, final String accountId) {
		final Bundle args = newArguments(transferAmount);

		// The key is only written for a non-null id.
		if (accountId != null) {
			args.putString(DATA_ACCOUNT_ID, accountId);
		}

		return args;
	}
}
