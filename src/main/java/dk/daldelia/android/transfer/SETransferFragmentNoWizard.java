/*
 * Mirrors SETransferFragment on top of the non-wizard transfer base class. Before the superclass
 * sends a payment, the clearing choice is set to null and any creditor message is upper-cased.
 * This happens both in doTransfer and in processOutboxRequest. The factories differ only in the
 * arguments they attach: none, an account, or an outbox item.
 */
package dk.daldelia.android.transfer;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;

public class SETransferFragmentNoWizard extends AbstractTransferFragmentNoWizard {

    @Override
    protected void doTransfer(PaymentTransfer transfer) {

        // Done before super.doTransfer, so the inherited code sees the adjusted transfer.
        transfer.setClearingChoice(null);

        // message is sent in upper case
        if (transfer.getCreditorResource() != null && transfer.getCreditorResource().getMessage() != null) {
            // Skipped when there is no creditor resource or it has no message.
            transfer.getCreditorResource().setMessage(transfer.getCreditorResource().getMessage().toUpperCase());
        }
        super.doTransfer(transfer);

    }

    static SETransferFragmentNoWizard newInstance() {
        SETransferFragmentNoWizard transferFragment = new SETransferFragmentNoWizard();
        transferFragment.setArguments(newArguments());
        return transferFragment;
    }

    static SETransferFragmentNoWizard newInstance(AccountImpl account) {
        SETransferFragmentNoWizard transferFragment = new SETransferFragmentNoWizard();
        transferFragment.setArguments(newArguments(account));
        return transferFragment;
    }

    /**
     * The outbox factory is public, while the blank and account variants stay package-private.
     */
    public static SETransferFragmentNoWizard newInstance(OutboxListItem outboxListItem) {
        SETransferFragmentNoWizard transferFragment = new SETransferFragmentNoWizard();
        transferFragment.setArguments(newArguments(outboxListItem));
        return transferFragment;
    }

    @Override
    protected void processOutboxRequest(TransferViewModel vm) {

        // Outbox requests are adjusted on the view model in the same way as direct transfers.
        vm.setClearingChoice(null);

        // message is sent in upper case
        if (vm.getCreditorResource() != null && vm.getCreditorResource().getMessage() != null) {
            vm.getCreditorResource().setMessage(vm.getCreditorResource().getMessage().toUpperCase());
        }
        super.processOutboxRequest(vm);
    }



}
