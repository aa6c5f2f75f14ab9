/*
 * Launches the transfer editing screen and supplies its pager adapter, which turns each pager
 * position into one page fragment filled from the current transfer model. A new transfer uses enum
 * ordinals as positions. An edit maps the amount and date pages through each page's edit-mode
 * position. The sender message and receiver account pages match on their ordinal in both modes.
 * The adapter reports three fewer pages than the enum declares and treats the receiver account
 * page as the last one.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.MessageFragment;

import java.util.Date;

public class NOTransferEditActivity extends AbstractTransferEditActivity {

    /**
     * Only the target class is specific to this screen; the transfer and the page to show go in
     * through the shared extras helper.
     */
    public static Intent getLauncherIntent(Context context, TransferViewModel transfer, Page showPage) {
        Intent intent = new Intent(context, NOTransferEditActivity.class);
        addExtras(intent, transfer, showPage);
        return intent;
    }

    protected TransferAdapter getTransferAdapter() {
        return new NOTransferAdapter();
    }

    protected boolean showActionbarUp() {
        return true;
    }

    private class NOTransferAdapter extends TransferAdapter {

        @Override
        public Fragment getItem(int position) {

            TransferViewModel model = getTransfer();

            // The sender account page is offered only for a new transfer; during an edit this
            // branch never matches.
            if (isNew() && position == Page.SENDER_ACCOUNT.ordinal()) {
                return addPage(WizardAccountFragment.newInstance(model.getSenderAccountNo()), Page.SENDER_ACCOUNT);
            } else if (isNew() && position == Page.AMOUNT.ordinal() || isEdit() && Page.AMOUNT.getEditModePosition() == position) {
                return addPage(AmountFragment.newInstance(model.getAmountAsLong(), model.getSenderAccountNo()), Page.AMOUNT);
            } else if (isNew() && position == Page.TRANSFER_DATE.ordinal() || isEdit() && Page.TRANSFER_DATE.getEditModePosition() == position) {
                // A missing transfer date falls back to the current moment when the page is built.
                return addPage(DateFragment.newInstance(model.getTransferDate() == null ? new Date() : model.getTransferDate()), Page.TRANSFER_DATE);
            } else if (position == Page.SENDER_MESSAGE.ordinal()) {
                return addPage(
                        MessageFragment.newInstance(model.getSenderMessage(), getString(R.string.transfer_senderMessage_placeholder), getState().getSenderMessageMaxLength(), true),
                        Page.SENDER_MESSAGE);
            } else if (position == Page.RECEIVER_ACCOUNT.ordinal()) {
                return addPage(NOTransferReceiverAccountFragment.newInstance(model.getSenderAccountNo(), model.getReceiverAccountNo(), WizardAccountFragment.AccountType.credit), Page.RECEIVER_ACCOUNT);
            }

            // Any position that no branch matches ends here instead of returning null.
            throw new IllegalStateException(String.format("Position %d is not supported", position));
        }


        @Override
        public int getCount() {
            // Three Page constants are left out of the count, so the count has to stay in step
            // with the branches in getItem, because any requested position without a branch
            // throws.
            return Page.values().length - 3;
        }

        @Override
        boolean isLastFragment(Fragment fragment) {
            // Only the receiver account page counts as the end of the flow, whatever its position.
            return getPage(fragment) == Page.RECEIVER_ACCOUNT;
        }
    }
}
