/*
 * Builds the pages of a transfer edit wizard, choosing one of two pager adapters by whether the
 * transfer is new. For a new transfer, each position maps to a Page by ordinal and gets a fragment
 * seeded from the TransferViewModel; two pages are dropped unless the useCreditorReference
 * preference is on. For an existing transfer only the amount and date pages are built. Reference
 * pages report edits through onCreditorReferenceChanged, which writes them into the transfer's
 * creditor resource.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.wizard.Mode;

import java.util.Date;

public class DKTransferEditActivity extends AbstractTransferEditActivity implements TransferCreditorReferenceFragment.CreditorReferenceListener {

    /**
     * Count of Page values whose isEditable() is true, computed once in the constructor and used
     * as the edit adapter's page count.
     */
    private int editCount;

    /**
     * Both launchers target this activity and differ only in whether an EditMode is added to the
     * extras.
     */
    public static Intent getLauncherIntent(Context context, TransferViewModel transferViewModel, Page page) {
        Intent intent = new Intent(context, DKTransferEditActivity.class);
        addExtras(intent, transferViewModel, page);
        return intent;
    }

    public static Intent getLauncherIntent(Context context, TransferViewModel transferViewModel, Page page, EditMode editMode) {
        Intent intent = new Intent(context, DKTransferEditActivity.class);
        addExtras(intent, transferViewModel, page, editMode);
        return intent;
    }

    public DKTransferEditActivity() {
        for (Page page : Page.values()) {
            if (page.isEditable()) {
                editCount++;
            }
        }
    }

    @Override
    protected TransferAdapter getTransferAdapter() {
        // New transfers get the full wizard; existing ones get the amount-and-date editor.
        return isNew() ? new DKNewTransferAdapter() : new DKEditTransferAdapter();
    }

    class DKNewTransferAdapter extends TransferAdapter {

        @Override
        public Fragment getItem(int position) {
            // Each fragment goes through addPage with its Page so that isLastFragment can later
            // map it back through getPage. A position that matches no ordinal throws
            // IllegalStateException.
            TransferViewModel transferViewModel = getTransfer();
            if (position == Page.SENDER_ACCOUNT.ordinal()) {
                return addPage(WizardAccountFragment.newInstance(transferViewModel.getSenderAccountNo()), Page.SENDER_ACCOUNT);
            } else if (position == Page.AMOUNT.ordinal()) {
                return addPage(AmountFragment.newInstance(transferViewModel.getAmountAsLong(), transferViewModel.getSenderAccountNo()), Page.AMOUNT);
            } else if (position == Page.TRANSFER_DATE.ordinal()) {
                // A transfer with no date starts the picker at the current date.
                return addPage(DateFragment.newInstance(transferViewModel.getTransferDate() == null ? new Date() : transferViewModel.getTransferDate()), Page.TRANSFER_DATE);
            } else if (position == Page.SENDER_MESSAGE.ordinal()) {
                return addPage(MessageFragment.newInstance(transferViewModel.getSenderMessage(),
                        getString(R.string.transfer_senderMessage_placeholder),
                        getState().getSenderMessageMaxLength(),
                        true), Page.SENDER_MESSAGE);
            } else if (position == Page.RECEIVER_ACCOUNT.ordinal()) {
                return addPage(TransferReceiverAccountFragment.newInstance(transferViewModel.getReceiverAccountNo(), transferViewModel.getCreditorName(), transferViewModel.getSenderAccountNo(), Mode.Edit), Page.RECEIVER_ACCOUNT);
            } else if (position == Page.RECEIVER_MESSAGE.ordinal()) {
                return addPage(MessageFragment.newInstance(transferViewModel.getReceiverMessage(),
                        getString(R.string.transfer_receiverMessage_placeholder),
                        getState().getReceiverMessageMaxLength(),
                        true), Page.RECEIVER_MESSAGE);
            } else if (position == Page.CREDITOR_REFERENCE.ordinal()) {
                // Both reference pages use the same fragment type with a 35-character limit, told
                // apart by FieldType.
                return addPage(TransferCreditorReferenceFragment.newInstance(transferViewModel.getCreditorReference(), getString(R.string.transfer_creditorReference_placeholder), 35, TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE), Page.CREDITOR_REFERENCE);
            } else if (position == Page.END_TO_END.ordinal()) {
                return addPage(TransferCreditorReferenceFragment.newInstance(transferViewModel.getEndToEnd(), getString(R.string.transfer_endToEndReference_placeholder), 35, TransferCreditorReferenceFragment.FieldType.END_TO_END), Page.END_TO_END);
            } else {
                throw new IllegalStateException(String.format("Position %d is not supported", position));
            }
        }

        @Override
        public int getCount() {
            // Without the preference, the two highest Page ordinals are never requested: with
            // eight Page values, for example, the count is six and positions run from 0 to 5.
            return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false) ? Page.values().length : Page.values().length - 2;
        }

        @Override
        boolean isLastFragment(Fragment fragment) {
            Page page = getPage(fragment);
            // The last page is the one whose ordinal equals the count minus one, so it shifts with
            // the preference: with a count of six, ordinal 5 is last.
            return page != null && (page.ordinal() + 1) == getCount();
        }
    }


    private class DKEditTransferAdapter extends TransferAdapter {


        @Override
        public int getCount() {
            return editCount;
        }

        public Fragment getItem(int position) {
            TransferViewModel transferViewModel = getTransfer();
            // Positions come from each Page's getEditModePosition rather than its ordinal. Only
            // AMOUNT and TRANSFER_DATE are built, and any other position throws.
            if (Page.AMOUNT.getEditModePosition() == position) {
                return addPage(AmountFragment.newInstance(transferViewModel.getAmountAsLong(), transferViewModel.getSenderAccountNo()), Page.AMOUNT);
            } else if (Page.TRANSFER_DATE.getEditModePosition() == position) {
                return addPage(DateFragment.newInstance(transferViewModel.getTransferDate() == null ? new Date() : transferViewModel.getTransferDate()), Page.TRANSFER_DATE);
            } else {
                throw new IllegalStateException(String.format("Position %d is not supported", position));
            }
        }

        @Override
        boolean isLastFragment(Fragment fragment) {
            Page page = getPage(fragment);
            // In edit mode, the date page always ends the wizard.
            return page != null && page.equals(Page.TRANSFER_DATE);
        }
    }

    @Override
    public void onCreditorReferenceChanged(String creditorReference, TransferCreditorReferenceFragment.FieldType fieldType) {
        // FieldType decides which reference on the creditor resource receives the text; any other
        // type changes nothing.
        switch (fieldType) {

            case CREDITOR_REFERENCE:
                getTransfer().getCreditorResource().setCreditorReference(creditorReference);
                break;
            case END_TO_END:
                getTransfer().getCreditorResource().setEndToEndReference(creditorReference);
                break;
        }
    }

    protected boolean showActionbarUp() {
        return true;
    }
}
