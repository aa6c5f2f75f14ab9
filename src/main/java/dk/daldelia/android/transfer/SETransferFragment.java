/*
 * A transfer fragment that adjusts a payment before the inherited sending logic runs. It clears
 * the clearing choice and upper-cases the creditor message, both for a new transfer in doTransfer
 * and for a resent outbox item in processOutboxRequest. Static factories build it with arguments
 * for a blank transfer, a preselected account or an outbox item.
 */
package dk.daldelia.android.transfer;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;

public class SETransferFragment extends AbstractTransferFragment {

    @Override
    protected void doTransfer(PaymentTransfer transfer) {
        // The changes are made before calling super, so the superclass receives the adjusted
        // transfer.
        transfer.setClearingChoice(null);

        // message is sent in upper case
        if (transfer.getCreditorResource() != null && transfer.getCreditorResource().getMessage() != null) {
            // A missing creditor resource or message is left untouched.
            transfer.getCreditorResource().setMessage(transfer.getCreditorResource().getMessage().toUpperCase());
        }
        super.doTransfer(transfer);
    }

    static SETransferFragment newInstance() {
        SETransferFragment transferFragment = new SETransferFragment();
        transferFragment.setArguments(newArguments());
        return transferFragment;
    }

    static SETransferFragment newInstance(AccountImpl account) {
        SETransferFragment transferFragment = new SETransferFragment();
        transferFragment.setArguments(newArguments(account));
        return transferFragment;
    }

    /**
     * Unlike the two factories above, this one is public.
     */
    public static SETransferFragment newInstance(OutboxListItem outboxListItem) {
        SETransferFragment transferFragment = new SETransferFragment();
        transferFragment.setArguments(newArguments(outboxListItem));
        return transferFragment;
    }

    @Override
    protected void processOutboxRequest(TransferViewModel vm) {

        // The view model gets the same treatment as doTransfer, so outbox requests go out with the
        // same adjustments as new transfers.
        vm.setClearingChoice(null);

        // message is sent in upper case
        if (vm.getCreditorResource() != null && vm.getCreditorResource().getMessage() != null) {
            vm.getCreditorResource().setMessage(vm.getCreditorResource().getMessage().toUpperCase());
        }
        super.processOutboxRequest(vm);
    }



}
