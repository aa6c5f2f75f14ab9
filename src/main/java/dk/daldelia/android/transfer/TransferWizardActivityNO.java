/*
 * Transfer wizard variant with a fixed five-page flow and no receiver message page. Its receiver
 * account page is NOTransferReceiverAccountFragment, built from the dataset's sender and receiver
 * account numbers with the credit account type. Every other page comes from the base adapter, and
 * sender and receiver messages are limited to 20 characters.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity;

public class TransferWizardActivityNO extends AbstractTransferWizardActivity {

    public static Intent getLauncherIntent(Context context,
                                            TransferViewModel transferFormModel,
                                            Page startPage) {
        final Intent intent = new Intent(context, TransferWizardActivityNO.class);
        intent.putExtras(newArguments(transferFormModel, startPage));
        return intent;
    }

    @Override
    protected Page[] getPages() {
        return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT, Page.TRANSFER_DATE,
                Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT};
    }

    @Override
    protected AbstractWizardFormActivity<TransferViewModel, Page>.AbstractEditFormAdapter onCreateNewAdapter() {
        return new EditFormAdapter(getSupportFragmentManager()) {
            @Override
            protected Fragment getFragment(Page page) {
                switch (page) {
                    // The fragment receives the current receiver account number, so reopening this
                    // page shows what was entered before.
                    case RECEIVER_ACCOUNT:
                        final NOTransferReceiverAccountFragment f =
                                NOTransferReceiverAccountFragment
                                .newInstance(getDataset().getSenderAccountNo(),
                                        getDataset().getReceiverAccountNo(),
                                        WizardAccountFragment.AccountType.credit);
                        return f;
                    default:
                        return super.getFragment(page);
                }
            }

        };
    }

    @Override
    protected int getReceiverMessageMaxLength() {
        return 20;
    }

    @Override
    protected int getSenderMessageMaxLength() {
        return 20;
    }

}
