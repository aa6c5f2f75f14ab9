/*
 * A paying account picker. When the type is debit and no account is given, it starts on the
 * default payment account. A click on the receiver's own account is ignored.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;

public class FromAccountFormInputFragment extends AbstractFromAccountFormInputFragment {

    public static FromAccountFormInputFragment newInstance(String accountId) {
        return newInstance(accountId, AbstractFromAccountFormInputFragment.AccountType.debit, "");
    }

    public static FromAccountFormInputFragment newInstance(String accountId, String receiverAccountId) {
        return newInstance(accountId, AbstractFromAccountFormInputFragment.AccountType.debit, receiverAccountId);
    }

    /**
     * An empty receiver id does not match an account id in onItemClicked, so every account stays
     * selectable.
     */
    public static FromAccountFormInputFragment newInstance(String accountId, AbstractFromAccountFormInputFragment.AccountType type, String receiverAccountId) {
        FromAccountFormInputFragment fragment = new FromAccountFormInputFragment();
        String account = accountId;

        if (type == AbstractFromAccountFormInputFragment.AccountType.debit && TextUtils.isEmpty(accountId)) {
            account = AccountService.getDefaultPaymentAccountId();
        }

        Bundle bundle = new Bundle();
        bundle.putString(DATA_SELECTED_ACCOUNT_ID, account);
        bundle.putSerializable(DATA_ACCOUNT_TYPE, type);
        bundle.putString(DATA_RECEIVER_ACCOUNT_ID, receiverAccountId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onItemClicked(AccountImpl account) {
        // Choosing the receiver account does nothing, so the listener is not called.
        if (account.getId().equals(getArguments().getString(DATA_RECEIVER_ACCOUNT_ID))) {
            return;
        }
        mListener.onFromAccountSelected(account);
    }
}
