/*
 * Hosts the form for creating or editing a recurring transfer, built from a country-specific State
 * that supplies the main form fragment and the input sub-form for each field. The activity keeps
 * one ValueObjectRegularTransfer as the shared model. A field click in the main form opens a
 * sub-form over it through applyFragment. Each input callback then writes its value into the
 * model, closes the sub-form and has the main form redraw and rebind its fields. The model
 * survives recreation through the saved-instance bundle, and fragments are found again by tag.
 * When the form reports a created agreement, the activity returns RESULT_OK with the agreement
 * type and finishes.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AmountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FrequencyFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputNOFragment;
import dk.daldelia.android.paymentagreement.formfragments.NOToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.To3rdPartyAccountFormNOFragment;
import dk.daldelia.android.paymentagreement.formfragments.ToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

/**
 * Activity to change and fill in Regular transfer data.
 */

public class RegularTransferFormActivity extends AbstractSignActivity implements AbstractRegularTransferFormFragment.Callback, FrequencyFormInputFragment.Callback, AbstractFromAccountFormInputFragment.Callback, AbstractToAccountFormInputFragment.Callback, TextFormInputFragment.Callback, AmountFormInputFragment.Callback, To3rdPartyAccountFormNOFragment.Callback {

    /**
     * Identifiers handed to TextFormInputFragment and given back in onTextSet, so one text
     * sub-form can serve three fields; they must stay distinct for the switch there to tell them
     * apart.
     */
    private static final String FIELD_CREDITOR_REFERENCE = "FIELD_CREDITOR_REFERENCE";
    private static final String FIELD_FROM_MESSAGE = "FIELD_FROM_MESSAGE";
    private static final String FIELD_TO_MESSAGE = "FIELD_TO_MESSAGE";
    /**
     * Intent and bundle keys are prefixed with the class name, so they cannot clash with other
     * extras in the same intent or bundle.
     */
    private static final String DATA_TITLE = RegularTransferFormActivity.class.getName() + "DATA_TITLE";
    private static final String DATA_REGULARTRANSFER_OBJECT = RegularTransferFormActivity.class.getName() + "DATA_REGULARTRANSFER_OBJECT";
    private static final String DATA_REGULAR_TRANSFER_TO_3RD_PARTY = RegularTransferFormActivity.class.getName() + "DATA_REGULAR_TRANSFER_TO_3RD_PARTY";
    /**
     * Public request code for callers that start this activity for a result; nothing in this class
     * reads it.
     */
    public static final int REQUEST_CODE_REGULARTRANSFER_FORM = 900;
    /**
     * The main form is tagged TAG_REGULARTRANSFER_FRAGMENT, and at most one input sub-form at a
     * time is tagged TAG_ACTIVE_FRAGMENT; onBackPressed, closeActiveFragment and
     * refreshFormFragment all find them by these tags.
     */
    private static final String TAG_REGULARTRANSFER_FRAGMENT = RegularTransferFormActivity.class.getName() + "TAG_REGULARTRANSFER_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = RegularTransferFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    /**
     * Main form; while a sub-form is open it is hidden (or overlaid) rather than removed, so its
     * view state is kept.
     */
    private AbstractRegularTransferFormFragment mRegularTransferFragment;
    /**
     * The model every input callback mutates. onCreate sets it from saved state, from the intent,
     * or from the freshly created empty form, and the callbacks use it without null checks.
     */
    private ValueObjectRegularTransfer mRegularTransfer;
    private boolean mRegularTransferTo3rdParty;
    /**
     * Chosen once in each onCreate from the payment agreements configuration; every fragment
     * factory call and message limit goes through it.
     */
    private State mState;
    /**
     * Starts empty but is overwritten by the intent extra, which is null if the extra is absent.
     */
    private String mTitle = "";

    /**
     * Contract to implement country specific states.
     */
    public interface State {
        /**
         * Used when editing a given transfer. The overload below starts an empty form. SEState
         * ignores the third-party flag.
         */
        AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty);

        AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty);

        /**
         * DKState and SEState pass creditorReference on to the sub-form and NOState drops it; this
         * activity always passes an empty string.
         */
        AbstractToAccountFormInputFragment toAccountFormInputFragment(String fromAccountId, String toAccountId, String creditorReference);

        /**
         * The returned fragment is shown through the applyFragment overload that leaves the main
         * form visible.
         */
        To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccount);

        AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String fromAccountId, String toAccountId);

        /**
         * Maximum lengths for the own-message and receiver-message text sub-forms: 20 and 20 for
         * NO and DK, 19 and 12 for SE.
         */
        int getFromMessageMaxLength();

        int getToMessageMaxLength();
    }

    /**
     * Return the launcher intent.
     */
    public static Intent getLauncherIntent(Context context, ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
        // The title follows the flag: the regular payments title for third-party transfers and the
        // regular transfers title otherwise.
        String title;
        if (regularTransferTo3rdParty) {
            title = context.getString(R.string.payment_agreements_regularpayments_title);
        } else {
            title = context.getString(R.string.payment_agreements_regulartransfers_title);
        }
        Intent intent = new Intent(context, RegularTransferFormActivity.class);
        intent.putExtra(DATA_REGULARTRANSFER_OBJECT, regularTransfer);
        intent.putExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, regularTransferTo3rdParty);
        intent.putExtra(DATA_TITLE, title);
        return intent;
    }

    /**
     * Return the launcher intent.
     */
    public static Intent getLauncherIntent(Context context, ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty, String title) {

        // Same extras as the overload above, but the caller supplies the title instead of having
        // it derived from the flag.
        Intent intent = new Intent(context, RegularTransferFormActivity.class);
        intent.putExtra(DATA_REGULARTRANSFER_OBJECT, regularTransfer);
        intent.putExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, regularTransferTo3rdParty);
        intent.putExtra(DATA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch state based on selected country
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getRegularTransferFormState();

        // After recreation the fragment manager restores the fragments, so looking them up by tag
        // reuses the existing main form instead of adding a second one.
        mRegularTransferFragment = (AbstractRegularTransferFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_REGULARTRANSFER_FRAGMENT);
        AbstractFormInputFragment currentFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

        if (getIntent() != null) {
            // The flag and title always come from the intent, even after recreation, because the
            // intent is kept across recreation.
            mRegularTransferTo3rdParty = getIntent().getBooleanExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, false);
            mTitle = getIntent().getStringExtra(DATA_TITLE);
        }

        // Saved state takes precedence, so edits made before a configuration change are not lost;
        // the intent object is used only on the first creation.
        if(savedInstanceState != null) {
            mRegularTransfer = (ValueObjectRegularTransfer) savedInstanceState.getSerializable(DATA_REGULARTRANSFER_OBJECT);
        }
        else if(getIntent().getSerializableExtra(DATA_REGULARTRANSFER_OBJECT) != null) {
            mRegularTransfer = (ValueObjectRegularTransfer) getIntent().getSerializableExtra(DATA_REGULARTRANSFER_OBJECT);
        }
        // A new main form is created only when none was restored. For an empty form the model is
        // read back from the new fragment, so the activity starts from whatever value object the
        // fragment built.
        if (mRegularTransferFragment == null) {
            if (mRegularTransfer != null) {
                mRegularTransferFragment = mState.formFragmentInstance(mRegularTransfer, mRegularTransferTo3rdParty);
            } else {
                mRegularTransferFragment = mState.formFragmentInstance(mRegularTransferTo3rdParty);
                mRegularTransfer = mRegularTransferFragment.getRegularTransferValueObject();
            }
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), mRegularTransferFragment, TAG_REGULARTRANSFER_FRAGMENT)
                    .commit();
        }
        // Runs on every creation, because the action bar title is not restored with the fragments.
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model is saved under the same key that onCreate reads. The flag and title are saved
        // as well, but onCreate reads those from the intent.
        outState.putSerializable(DATA_REGULARTRANSFER_OBJECT, mRegularTransfer);
        outState.putSerializable(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, mRegularTransferTo3rdParty);
        outState.putSerializable(DATA_TITLE, mTitle);
    }

    @Override
    public void onFrequencyAndDatesClicked() {
        // Each click handler builds a sub-form seeded from the current model or from the value
        // passed by the form, then shows it through applyFragment.
        applyFragment(FrequencyFormInputFragment.newInstance(mRegularTransfer.getFrequency(), mRegularTransfer.getNextPaymentDate(), mRegularTransfer.getLastPaymentDate()));
    }

    @Override
    public void onFromAccountClicked(final String fromAccountId) {
        applyFragment(mState.fromAccountFormInputFragment(fromAccountId, mRegularTransfer.getToAccount()));
    }

    @Override
    public void onAmountClicked(Amount amount) {
        // The amount sub-form receives the from-account resolved by id, so it sees whichever
        // account is currently selected in the model.
        applyFragment(AmountFormInputFragment.newInstance(amount.getValue(), AccountService.getAccountById(mRegularTransfer.getFromAccount()), true));
    }

    @Override
    public void onFromMessageClicked(String ownText) {
        applyFragment(TextFormInputFragment.newInstance(ownText, getString(R.string.payment_agreements_ownText_placeholder), mState.getFromMessageMaxLength(), true, FIELD_FROM_MESSAGE));
    }

    @Override
    public void onToAccountClicked() {
        // The creditor reference is passed as an empty string, so the to-account sub-form opens
        // without one whatever the model holds.
        applyFragment(mState.toAccountFormInputFragment(mRegularTransfer.getFromAccount(), mRegularTransfer.getToAccount(), ""));
    }

    @Override
    public void onTo3rdPartyAccountClicked() {
        // The State returns To3rdPartyAccountFormNOFragment, so the compiler selects the overload
        // that does not hide the main form.
        applyFragment(mState.to3rdPartyAccountFormInputFragment(mRegularTransfer.getToAccount()));
    }

    @Override
    public void onToMessageClicked(String ownText) {
        applyFragment(TextFormInputFragment.newInstance(ownText, getString(R.string.payment_agreements_receiverMessage_placeholder), mState.getToMessageMaxLength(), true, FIELD_TO_MESSAGE));
    }

    @Override
    public void onCreditorReferenceClicked(String creditorReference) {
        // The length cap of 35 matches the upper bound that
        // RegularTransferFormDKFragment.hasErrors enforces.
        applyFragment(TextFormInputFragment.newInstance(creditorReference, getString(R.string.payment_agreements_creditorReference_placeholder), 35, true, FIELD_CREDITOR_REFERENCE));
    }

    @Override
    public void onFromAccountSelected(AccountImpl account) {
        // Every selection callback follows the same order: write into the model, close the
        // sub-form, refresh. closeActiveFragment refreshes only when a sub-form was attached, so
        // the second refresh keeps the form in step with the model either way.
        mRegularTransfer.setFromAccount(account.getId());

        // close form fragment and update regular transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onToAccountSelected(final String accountId, final String creditorReference) {
        // The creditorReference argument is not stored; the model keeps its previous reference.
        mRegularTransfer.setToAccount(accountId);

        // close form fragment and update transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTo3rdPartyAccountSelected(String toAccount) {
        AccountIdFormatter accountIdFormatter = getBankConfiguration().getAccountIdFormatter();
        // The entered number is converted to the form the API expects before storing, so the model
        // never holds the display format.
        mRegularTransfer.setToAccount(accountIdFormatter.formatAccountIdForApi(toAccount));
        // close form fragment and update transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onAmountSet(long amount, boolean isAllowTransferBalance) {
        // Only the amount is stored; isAllowTransferBalance does not affect the model.
        mRegularTransfer.setAmount(new Amount(amount));

        // close form fragment and update transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String identifier) {
        // The identifier selects the field. An unknown one changes nothing but still closes the
        // sub-form, and a null one would throw NullPointerException from the string switch.
        switch (identifier) {
            case FIELD_FROM_MESSAGE:
                mRegularTransfer.setOwnMessage(text);
                break;
            case FIELD_TO_MESSAGE:
                mRegularTransfer.setToMessage(text);
                break;
            case FIELD_CREDITOR_REFERENCE:
                mRegularTransfer.setCreditorReference(text);
                break;
            default:
                break;
        }

        // close form fragment and update transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onFrequencyAndDatesSelected(Frequency frequency, String nextDate, String lastDate) {
        mRegularTransfer.setFrequency(frequency);
        mRegularTransfer.setNextPaymentDate(nextDate);
        mRegularTransfer.setLastPaymentDate(lastDate);

        // close form fragment and update transfer fragment
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onRegularTransferCreated(String message) {
        DefaultToast.showLongToast(message);
        Intent intent = new Intent();
        // Tells the agreement list which kind of agreement was created, under the key that list
        // activity defines.
        String agreementType = mRegularTransferTo3rdParty ? "REGULAR_TRANSFER_3RD_PARTY" : "REGULAR_TRANSFER";
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, agreementType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled() {
        // Closes the sub-form without touching the model, so the refresh in closeActiveFragment
        // redraws the previous values and discards the cancelled input.
        closeActiveFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_regulartransfer_title;
    }

    /**
     * Apply new form fragment to main content area.
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        // Hides the main form and adds the sub-form to the same container under the active tag,
        // all in one transaction. The subtitle then names the field being edited.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(mRegularTransferFragment);
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    /**
     * Apply new form fragment for additional account fields to main content area.
     */
    private void applyFragment(To3rdPartyAccountFormNOFragment fragment) {
        // Unlike the overload above, the main form stays visible, so the third-party account
        // sub-form is added on top of it; closeActiveFragment still removes it by the same tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }


    @Override
    public void onBackPressed() {
        // Back first closes an attached sub-form and hides the soft keyboard that text input may
        // have opened. The activity finishes only when no sub-form is among the manager's current
        // fragments.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            // clear focus and hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
            closeActiveFragment();
        } else {
            // dispatch onBackPressed() - terminates activity
            super.onBackPressed();
        }
    }

    /**
     * Remove active form fragment showing form for user input.
     */
    private void closeActiveFragment() {
        // Does nothing when no sub-form is attached, so callbacks may call it even if the sub-form
        // is already gone. Otherwise it removes the sub-form, re-shows the main form, clears the
        // subtitle and redraws from the model.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(mRegularTransferFragment);
            transaction.commit();
            getSupportActionBar().setSubtitle("");
            refreshFormFragment();
        }
    }

    /**
     * Update property values and validation.
     */
    private void refreshFormFragment() {
        // Found by tag rather than through the field, so a restored instance is updated. Values
        // are written by updateView before setupInputFields rebinds the input views and their
        // click handlers.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_REGULARTRANSFER_FRAGMENT);
        if (fragment != null) {
            AbstractRegularTransferFormFragment regularTransferFormFragment = (AbstractRegularTransferFormFragment) fragment;
            regularTransferFormFragment.updateView(mRegularTransfer);
            regularTransferFormFragment.setupInputFields();
        }
    }

    /**
     * State for norwegian locale.
     */
    public static class NOState implements RegularTransferFormActivity.State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            return RegularTransferFormNOFragment.newInstance(regularTransferTo3rdParty);
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
            return RegularTransferFormNOFragment.newInstance(regularTransfer, regularTransferTo3rdParty);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String fromAccountId, String toAccountId, String creditorReference) {
            // The Norwegian to-account sub-form takes no creditor reference.
            return NOToAccountFormInputFragment.newInstance(fromAccountId, toAccountId);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccount) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccount);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String fromAccountId, String toAccountId) {
            return FromAccountFormInputNOFragment.newInstance(fromAccountId, toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            // NO limits both message fields to 20 characters.
            return 20;
        }

        @Override
        public int getToMessageMaxLength() {
            return 20;
        }
    }

    /**
     * State for danish locale.
     */
    public static class DKState implements State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            return RegularTransferFormDKFragment.newInstance(regularTransferTo3rdParty);
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
            return RegularTransferFormDKFragment.newInstance(regularTransfer, regularTransferTo3rdParty);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String fromAccountId, String toAccountId, String creditorReference) {
            // DK uses the generic to-account and from-account sub-forms and passes the creditor
            // reference through; its main form adds the reference field.
            return ToAccountFormInputFragment.newInstance(fromAccountId, toAccountId, creditorReference);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccount) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccount);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String fromAccountId, String toAccountId) {
            return FromAccountFormInputFragment.newInstance(fromAccountId, toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            return 20;
        }

        @Override
        public int getToMessageMaxLength() {
            return 20;
        }
    }

    /**
     * State for swedish locale.
     */
    public static class SEState implements State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            // The Swedish main form is created without arguments; the flag does not reach it.
            return RegularTransferFormSEFragment.newInstance();
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
            return RegularTransferFormSEFragment.newInstance(regularTransfer);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String fromAccountId, String toAccountId, String creditorReference) {
            return ToAccountFormInputFragment.newInstance(fromAccountId, toAccountId, creditorReference);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccount) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccount);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String fromAccountId, String toAccountId) {
            return FromAccountFormInputFragment.newInstance(fromAccountId, toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            // SE allows 19 characters for the own message and 12 for the receiver message, the
            // only limits that differ from 20.
            return 19;
        }

        @Override
        public int getToMessageMaxLength() {
            return 12;
        }
    }
}
