/*
 * Runs the step-by-step transfer form, with one fragment per Page, collecting the user's input
 * into the TransferViewModel dataset. EditFormAdapter builds each page's fragment from the current
 * dataset values. The page fragments report edits back through the listener callbacks here. Those
 * callbacks update the dataset and, for final selections, advance with nextPage. Choosing a sender
 * account also updates the already-registered amount and receiver pages, so their currency and
 * disabled row match the new sender. Subclasses provide only the message length limits.
 */
package dk.daldelia.android.transfer;

import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.Mode;

import java.util.Date;

import org.joda.time.LocalDate;

public abstract class AbstractTransferWizardActivity extends AbstractWizardFormActivity<TransferViewModel, Page>
        implements WizardAccountFragment.OnAccountSelectedListener, EditDoneInterface, AbstractAmountFragment.OnAmountChangedListener,
        AbstractDateFragment.OnDateChangedListener, AbstractTextFragment.Callback, AbstractTransferReceiverAccountFragment.OnReceiverAccountListener {

    private static final String TAG = "AbstractTransferEdit";

    @Override
    protected int getTitleId() {
        return R.string.transfer_title;
    }

    @Override
    public void onInitialized(AccountImpl account) {
        // The account and its id are both written even when null, so a missing account clears any
        // earlier sender rather than leaving a stale one.
        getDataset().getDebtorResource().setAccount(account);
        getDataset().getDebtorResource().setId(account != null ? account.getId() : null);
        if (account == null) {
            return;
        }
        final Fragment fragment = getRegisteredPage(Page.AMOUNT);
        if (fragment != null) {
            ((AmountFragment) fragment).setAccount(account);
            if (getDataset().getAmount() != null) {
                // An amount already entered keeps its value but takes the new sender account's
                // currency.
                getDataset().setAmount(getDataset().getAmount().changeCurrency(account.getCurrency()));
            }
        }

        final Fragment receiverPage = getRegisteredPage(Page.RECEIVER_ACCOUNT);
        if (receiverPage != null) {
            ((TransferReceiverAccountFragment) receiverPage).setSenderAccount(account.getId());
        }
    }

    @Override
    protected int getSubTitleId(Page page) {
        return page.getTitleId();
    }

    @Override
    public void onChanged(AccountImpl account) {
        // Unlike onInitialized, a user's choice also moves the wizard on to the next page.
        onInitialized(account);
        nextPage();
    }

    @Override
    public void onAmountChanged(long amountInLipas, boolean initialChange) {
        if (getDataset().getAmount() != null) {
            // An existing amount keeps its currency and only takes the new value. Otherwise a
            // default amount is created from the value.
            getDataset().setAmount(getDataset().getAmount().changeValue(amountInLipas));
        } else {
            getDataset().setAmount(Amount.createDefaultAmount(amountInLipas));
        }
    }

    @Override
    public void onChanged(LocalDate date, boolean initialChange) {
        // Today's date is stored as null, and any other date is stored as given. A transfer dated
        // today is thus kept the same as one with no date set.
        getDataset().setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String value, boolean leaveActivity) {
        // The fragment's page decides which resource gets the text. Any other page is logged and
        // ignored.
        switch (getPage(fragment)) {
            case SENDER_MESSAGE:
                getDataset().getDebtorResource().setMessage(value);
                break;
            case RECEIVER_MESSAGE:
                getDataset().getCreditorResource().setMessage(value);
                break;
            default:
                Log.e(TAG, "Cannot find fragment in onTextChanged");
                break;
        }
    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String value, boolean initialChange) {
        onTextChanged(fragment, value, true);
        // The first selection advances the wizard. A later edit ends through onEditDoneOrNext
        // instead.
        if (initialChange) {
            nextPage();
        } else {
            onEditDoneOrNext();
        }
    }

    @Override
    public void onReceiverAccountSelected(String accountNo, String creditorName) {
        // onReceiverAccountChanged clears the creditor name, so the name must be set after that
        // call or it would be lost.
        onReceiverAccountChanged(accountNo);
        getDataset().setCreditorName(creditorName);
        nextPage();
    }

    @Override
    public void onReceiverAccountChanged(String accountNo) {
        getDataset().setCreditorName(null);
        // The displayed account number is converted to the API's id format before it is stored on
        // the creditor resource.
        getDataset().getCreditorResource().setId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(accountNo));
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return configuration.isTransfer();
    }

    @Override
    protected AbstractEditFormAdapter onCreateNewAdapter() {
        return new EditFormAdapter(getSupportFragmentManager());
    }

    protected class EditFormAdapter extends AbstractEditFormAdapter {
        public EditFormAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        protected Fragment getFragment(Page page) {
            // Each fragment is seeded from the dataset, so a recreated page shows the values
            // entered so far. Pages not listed here get no fragment.
            switch (page) {
                case SENDER_MESSAGE:
                    return MessageFragment.newInstance(getDataset().getSenderMessage(), getString(R.string.transfer_senderMessage_placeholder), getSenderMessageMaxLength(), true);
                case RECEIVER_MESSAGE:
                    return MessageFragment.newInstance(getDataset().getReceiverMessage(), getString(R.string.transfer_receiverMessage_placeholder), getReceiverMessageMaxLength(), true);
                case SENDER_ACCOUNT:
                    return WizardAccountFragment.newInstance(getDataset().getSenderAccountNo());
                case AMOUNT:
                    return AmountFragment.newInstance(getDataset().getAmountAsLong(), getDataset().getSenderAccountNo());
                case TRANSFER_DATE:
                    // Without a transfer date, the date page starts at the current date.
                    return DateFragment.newInstance(getDataset().getTransferDate() != null ? getDataset().getTransferDate() : new Date());
                case RECEIVER_ACCOUNT:
                    return TransferReceiverAccountFragment.newInstance(getDataset().getReceiverAccountNo(), getDataset().getCreditorName(), getDataset().getSenderAccountNo(), Mode.Edit);
                case CREDITOR_REFERENCE:
                    return TransferCreditorReferenceFragment.newInstance(getDataset().getCreditorReference(), getString(R.string.transfer_creditorReference_placeholder), AbstractTransferFragment.MAX_LENGTH_CREDITOR_REFERENCE, TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE);
                case END_TO_END:
                    return TransferCreditorReferenceFragment.newInstance(getDataset().getEndToEnd(), getString(R.string.transfer_endToEndReference_placeholder), AbstractTransferFragment.MAX_LENGTH_END_TO_END, TransferCreditorReferenceFragment.FieldType.END_TO_END);
                default:
                    return null;
            }

        }
    }

    protected abstract int getSenderMessageMaxLength();

    protected abstract int getReceiverMessageMaxLength();
}
