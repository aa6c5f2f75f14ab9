/*
 * Lists receiver accounts for a payment agreement, filtered by an account type kept in the
 * fragment's arguments, and hides the number dialer container. The selected receiver id lives in
 * the same argument Bundle: onAccountSelected writes it and getSelectedAccountId reads it back, so
 * the choice lasts as long as the arguments do.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.paymentagreement.R;

public class NOToAccountFormInputFragment extends AbstractToAccountFormInputFragment {

	private static final String DATA_ACCOUNT_TYPE = NOToAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";

    /**
     * Defaults to credit, so only creditable accounts are listed.
     */
    public static NOToAccountFormInputFragment newInstance(String senderAccount, String receiverAccount) {
        return newInstance(senderAccount, receiverAccount, WizardAccountFragment.AccountType.credit);        
    }

	public static NOToAccountFormInputFragment newInstance(String senderAccount, String receiverAccount, WizardAccountFragment.AccountType accountType) {
		/* Supply input as an argument. */
        Bundle args = new Bundle();
        args.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccount);
        args.putString(DATA_SENDER_ACCOUNT_NO, senderAccount);
        args.putSerializable(DATA_ACCOUNT_TYPE, accountType);
		NOToAccountFormInputFragment f = new NOToAccountFormInputFragment();
		f.setArguments(args);		
		
		return f;
	}
	
	@Override
	AccountImpl[] getAccountsFromResponse(AccountsResponse response) {
		final WizardAccountFragment.AccountType accountType =
				(WizardAccountFragment.AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE);

		final AccountImpl[] result;
			// credit lists the creditable accounts, all lists every account, and any other type,
			// such as debit, falls through to the debit accounts.
			switch (accountType) {
			case credit:
				result = response.getAllCreditableAccounts();
				break;
			case all:
				result = response.getAccounts();
				break;
			default:
				result = response.getDebetAccounts();
				break;
			}

		return result;
	}

	@Override
	void onAccountSelected(Account account) {
		// Stored before notifying the listener so a later getSelectedAccountId call returns this
		// account; the listener gets no creditor name.
		getArguments().putString(DATA_RECEIVER_ACCOUNT_NO, account.getId());		
		getListener().onToAccountSelected(account.getId(), null);		
	}

	@Override
	String getSelectedAccountId() {
		return getArguments().getString(DATA_RECEIVER_ACCOUNT_NO);
	}
	
	@Override
	void sharedAgreementAccountsLoaded() {
		hideLoadmore();
	}
	
	@Override
	void accountsLoaded() {
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// Runs after super so the inflated view exists to be looked up.
		findViewById(R.id.numberDialerContainer).setVisibility(View.GONE);
	}

	@Override
	String getmCreditorName() {
		return null;
	}

}
