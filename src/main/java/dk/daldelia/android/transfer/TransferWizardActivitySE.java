/*
 * Transfer wizard variant with a fixed six-page flow built entirely by the base adapter; receiver
 * messages are capped at 12 characters and sender messages at 19.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;

public class TransferWizardActivitySE extends AbstractTransferWizardActivity {

    public static Intent getLauncherIntent(Context context,
                                            TransferViewModel transferFormModel,
                                            Page startPage) {
        Intent intent = new Intent(context, TransferWizardActivitySE.class);
        intent.putExtras(newArguments(transferFormModel, startPage));
        return intent;
    }

    @Override
    protected Page[] getPages() {
        return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT, Page.TRANSFER_DATE,
                Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT, Page.RECEIVER_MESSAGE};
    }
    @Override
    protected int getReceiverMessageMaxLength() {
        return 12;
    }

    @Override
    protected int getSenderMessageMaxLength() {
        return 19;
    }
}
