/*
 * Builds a no-wizard transfer screen. Static factories put the optional start data into the
 * fragment arguments. After the parent inflates the view, the currency and clearing rows are shown
 * only when the transfer configuration enables the currency fragment.
 */
package dk.daldelia.android.transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;

public class DKTransferFragmentNoWizard  extends  AbstractTransferFragmentNoWizard {

    /**
     * Each factory uses the no-argument constructor and passes start data only through arguments,
     * which the framework restores when it recreates the fragment.
     */
    static DKTransferFragmentNoWizard newInstance() {
        DKTransferFragmentNoWizard frag = new DKTransferFragmentNoWizard();
        Bundle arguments = newArguments();
        frag.setArguments(arguments);
        return frag;
    }

    static DKTransferFragmentNoWizard newInstance(AccountImpl account) {
        DKTransferFragmentNoWizard frag = new DKTransferFragmentNoWizard();
        Bundle arguments = newArguments(account);
        frag.setArguments(arguments);
        return frag;
    }

    public static DKTransferFragmentNoWizard newInstance(OutboxListItem outboxTransfer) {
        DKTransferFragmentNoWizard frag = new DKTransferFragmentNoWizard();
        frag.setArguments(newArguments(outboxTransfer));
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The rows are only made visible here, never hidden, so while the flag is off their
        // visibility is whatever the inflated layout declares.
        if (TransferConfigurationProvider.getTransferConfiguration().enableCurrencyFragment()) {
            v.findViewById(R.id.transfer_currency_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.transfer_clearing_layout).setVisibility(View.VISIBLE);
        }

        return v;
    }
}
