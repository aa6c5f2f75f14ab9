/*
 * Transfer screen on top of AbstractTransferFragment, with factories for a blank transfer, a
 * transfer starting from an account, or one based on an outbox item, each setting the matching
 * arguments. After the parent builds the view, the currency and clearing sections are made visible
 * only when the transfer configuration enables the currency fragment. Otherwise their visibility
 * stays as the parent's layout set it.
 */
package dk.daldelia.android.transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;

public class DKTransferFragment extends AbstractTransferFragment {

    static DKTransferFragment newInstance() {
        DKTransferFragment transferFragment = new DKTransferFragment();
        transferFragment.setArguments(AbstractTransferFragment.newArguments());
        return transferFragment;
    }

    static DKTransferFragment newInstance(AccountImpl account) {
        DKTransferFragment transferFragment = new DKTransferFragment();
        transferFragment.setArguments(newArguments(account));
        return transferFragment;
    }

    public static DKTransferFragment newInstance(OutboxListItem outboxListItem) {
        DKTransferFragment transferFragment = new DKTransferFragment();
        transferFragment.setArguments(newArguments(outboxListItem));
        return transferFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The same configuration flag switches both sections together.
        if (TransferConfigurationProvider.getTransferConfiguration().enableCurrencyFragment()) {
            view.findViewById(R.id.transfer_currency_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.transfer_clearing_layout).setVisibility(View.VISIBLE);
        }

        return view;
    }
}
