/*
 * Builds a FromAccountFormInputFragment whose argument Bundle holds the chosen sender account id,
 * the account type and the receiver account id. The two shorter overloads fix the type to debit
 * and delegate to the full one; for a debit selection with no account id given, the default
 * payment account id from AccountService is stored instead.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.account.service.AccountService;

public class FromAccountFormInputNOFragment 
		extends AbstractFromAccountFormInputFragment {

	public static FromAccountFormInputFragment newInstance(String
			selectedAccountId) {
		// An empty receiver id is passed here, not null.
		return newInstance(selectedAccountId, AccountType.debit, "");
	}

    public static FromAccountFormInputFragment newInstance(String
            selectedAccountId, String receiverAccountId) {
        return newInstance(selectedAccountId, AccountType.debit, receiverAccountId);
    }
	
    public static FromAccountFormInputFragment newInstance(String
			selectedAccountId, AccountType accountType, String receiverAccountId) {
        FromAccountFormInputFragment f = new FromAccountFormInputFragment();
        
        /* Fall back to the default payment account for debit selection. */
        String selected;
        // Example: debit with a null or empty id stores the default payment account id; credit
        // with an empty id keeps the empty id.
        if (accountType == AccountType.debit && 
        	TextUtils.isEmpty(selectedAccountId)) {
        	selected = AccountService.getDefaultPaymentAccountId();
        } else {
        	selected = selectedAccountId;
        }
        
        /* Supply input as an argument. */
        Bundle args = new Bundle();
        args.putString(DATA_SELECTED_ACCOUNT_ID, selected);
        args.putSerializable(DATA_ACCOUNT_TYPE, accountType);
        args.putString(DATA_RECEIVER_ACCOUNT_ID, receiverAccountId);
        f.setArguments(args);
        
        return f;
    }	
}
