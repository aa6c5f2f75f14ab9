/*
 * Transfer wizard variant whose page list comes from a State picked once per activity. Its adapter
 * adds pages for creditor reference, end-to-end reference, currency and clearing. The page
 * fragments report back through the callback interfaces this activity implements; these write into
 * the shared dataset, and the currency and clearing callbacks then move to the next page. Choosing
 * a clearing other than Standard resets the date to today, and picking a date other than today
 * under Intraday or Express clearing falls back to Standard.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity;

import org.joda.time.LocalDate;

public class TransferWizardActivityDK extends AbstractTransferWizardActivity implements
        TransferCreditorReferenceFragment.CreditorReferenceListener, CurrencyFragment.Callback,
        ClearingQuestionWizardFragment.Callback {

    /**
     * Supplies the ordered wizard pages; getState picks one implementation and keeps it.
     */
    public interface State {
        Page[] getPagesList();
    }

    static class DefaultState implements State {
        @Override
        public Page[] getPagesList() {
            // The preference is read on every call, and unset counts as false; when it is on, the
            // two reference pages are added at the end.
            if (PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)) {
                return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT,
                        Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT,
                        Page.RECEIVER_MESSAGE, Page.CREDITOR_REFERENCE, Page.END_TO_END};
            } else {
                return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT,
                        Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT,
                        Page.RECEIVER_MESSAGE};
            }
        }
    }
    /**
     * Same as DefaultState, with currency and clearing pages inserted after the amount, so
     * clearing is answered before the date page.
     */
    static class CurrencyState implements State {
        @Override
        public Page[] getPagesList() {
            if (PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)) {
                return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT, Page.CURRENCY, Page.CLEARING,
                        Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT, Page.RECEIVER_MESSAGE,
                        Page.CREDITOR_REFERENCE, Page.END_TO_END};
            } else {
                return new Page[] {Page.SENDER_ACCOUNT, Page.AMOUNT, Page.CURRENCY, Page.CLEARING,
                        Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT,
                        Page.RECEIVER_MESSAGE};
            }
        }
    }


    private State state;

    public static Intent getLauncherIntent(Context context,
                                            TransferViewModel transferFormModel,
                                            Page startPage) {
        Intent intent = new Intent(context, TransferWizardActivityDK.class);
        intent.putExtras(newArguments(transferFormModel, startPage));
        return intent;
    }
    @Override
    protected Page[] getPages() {
        return getState().getPagesList();
    }

    @Override
    protected AbstractWizardFormActivity<TransferViewModel, Page>.AbstractEditFormAdapter onCreateNewAdapter() {
        // Pages not handled in the switch fall back to the base adapter's fragments.
        return new EditFormAdapter(getSupportFragmentManager()) {
            @Override
            protected Fragment getFragment(Page page) {
                switch (page) {
                    // Both reference pages use one fragment class, told apart by the FieldType
                    // that comes back in onCreditorReferenceChanged.
                    case CREDITOR_REFERENCE:
                        return TransferCreditorReferenceFragment.newInstance(getDataset()
                                .getCreditorReference(), getString(R.string.transfer_creditorReference_placeholder), AbstractTransferFragment.MAX_LENGTH_CREDITOR_REFERENCE,
                                TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE);

                    case END_TO_END:
                        return TransferCreditorReferenceFragment.newInstance(getDataset()
                                .getEndToEnd(), getString(R.string.transfer_endToEndReference_placeholder), AbstractTransferFragment.MAX_LENGTH_END_TO_END,
                                TransferCreditorReferenceFragment.FieldType.END_TO_END);

                    case CURRENCY:
                        // Without an amount, the currency page starts on DKK.
                        return CurrencyFragment
                                .newInstance(getDataset().getAmount() != null ? getDataset()
                                        .getAmount()
                                        .getCurrency() : CurrencyType.DKK);
                    case CLEARING:
                        // A null clearing choice starts the question on Standard.
                        return ClearingQuestionWizardFragment.newInstance(
                                getDataset().getClearingChoice() != null ? getDataset()
                                        .getClearingChoice() : ClearingChoice.Standard);

                    default:
                        return super.getFragment(page);
                }
            }
        };
    }

    @Override
    public void onCreditorReferenceChanged(String reference,
            TransferCreditorReferenceFragment.FieldType fieldType) {
        // Any other field type is ignored.
        switch (fieldType) {
            case CREDITOR_REFERENCE:
                 getDataset().getCreditorResource().setCreditorReference(reference);
                break;
            case END_TO_END:
                getDataset().getCreditorResource().setEndToEndReference(reference);
                break;
        }
    }

    /**
     * A null amount is first replaced by a zero amount so there is something to convert. The
     * amount returned by changeCurrency is stored back, then the wizard advances.
     */
    @Override
    public void onChanged(CurrencyType currency) {
        if (getDataset().getAmount() == null) {
            getDataset().setAmount(new Amount(0L));
        }
        getDataset().setAmount(getDataset().getAmount().changeCurrency(currency));
        nextPage();
    }

    @Override
    public void onClearingSet(ClearingChoice clearingChoice) {
        getDataset().setClearingChoice(clearingChoice);

        // Any choice other than Standard pins the payment date to today and resets the date page
        // if it has already been created, so both pages show the same date.
        if (clearingChoice != ClearingChoice.Standard) {
            getDataset().setPaymentDate(new LocalDate());
            Fragment transferDateFragment = getRegisteredPage(Page.TRANSFER_DATE);
            if (transferDateFragment != null) {
                ((AbstractDateFragment) transferDateFragment).resetDate();
            }
        }

        nextPage();
    }

    /**
     * After the base handling, a date other than today cannot keep Intraday or Express clearing.
     * The clearing page is reset if it exists, and the dataset goes back to Standard. Example:
     * Express with tomorrow picked becomes Standard. DateUtils.isToday compares in the device's
     * time zone.
     */
    @Override
    public void onChanged(LocalDate date, boolean triggerChangeAction) {
        super.onChanged(date, triggerChangeAction);

        if ((getDataset().getClearingChoice() == ClearingChoice.Intraday || getDataset()
                .getClearingChoice() == ClearingChoice.Express)
                && !DateUtils.isToday(date.toDate().getTime())) {
            Fragment clearingFragment = getRegisteredPage(Page.CLEARING);
            if (clearingFragment != null) {
                ((ClearingQuestionWizardFragment) clearingFragment).resetClearingChoice();
            }
            getDataset().setClearingChoice(ClearingChoice.Standard);
        }
    }

    /**
     * Chosen lazily from the transfer configuration on first use and then kept, so this instance
     * keeps its page set even if the configuration changes later.
     */
    private State getState() {
        if (state == null) {
            if (TransferConfigurationProvider.getTransferConfiguration().enableCurrencyFragment()) {
                state = new CurrencyState();
            } else {
                state = new DefaultState();
            }
        }
        return state;
    }

    /**
     * Sender and receiver messages are both limited to 20 characters here.
     */
    @Override
    protected int getReceiverMessageMaxLength() {
        return 20;
    }

    @Override
    protected int getSenderMessageMaxLength() {
        return 20;
    }
}
