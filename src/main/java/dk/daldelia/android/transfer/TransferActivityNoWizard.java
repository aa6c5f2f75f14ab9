/*
 * Hosts a single-screen transfer form whose behaviour varies by market. A State from
 * TransferConfigurationProvider picks the form fragment, the menu, the to-account input and the
 * message length limits. Tapping a form field hides the keyboard and swaps in an input fragment
 * over the hidden form; its callbacks write the value back into the form fragment and close the
 * input fragment. Pay and outbox menu actions disable the menu until a success, failure,
 * confirmation or activity-result callback enables it again. The creditor list is fetched once
 * through commonTaskWorker and cached for the creditor menu item and the creditor dialogs.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.CommonTaskWorker;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.CreditorDialog;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.form.AbstractToAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.AmountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.FromAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.NOToAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.ToAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.TransferCallback;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;

public class TransferActivityNoWizard extends AbstractSignActivity implements AbstractTransferFragmentNoWizard.Callback,
        FromAccountFormInputFragment.Callback,
        AmountFormInputFragment.Callback,
        AbstractToAccountFormInputFragment.Callback,
        CurrencyFragmentNoWizard.Callback,
        ClearingQuestionFragmentNoWizard.Callback,
        CommonTaskWorker.TaskCallback<CreditorListTransfer[]>,
        TransferCallback,
        CreditorDialog.Callback {

    /**
     * Request codes for started activities and GenericDialog confirmations; questionOk and
     * questionCancelled route on the three confirmation codes, so all of them must stay distinct.
     */
    private static final int REQUEST_CODE_CLEARING = 13;
    private static final int REQUEST_CODE_CONFIRM_DIALOG = 14;
    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG = 15;
    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 16;
    private static final int REQUEST_CODE_CREDITOR = 12;

    /**
     * Bundle and extra keys are prefixed with the class name so they do not clash with keys the
     * base activity or fragments put in the same Bundle.
     */
    private static final String DATA_CREDITOR_SIZE = TransferActivityNoWizard.class.getName() + "CreditorSize";
    private static final String DATA_CREDITORS = TransferActivityNoWizard.class.getName() + ".Creditors";
    private static final String DATA_ACCOUNT_NO = TransferActivityNoWizard.class.getName() + "AccountNo";

    private static final String TAG_TRANSFER_FRAGMENT = TransferActivityNoWizard.class.getName() + "TransferTag";
    private static final String TAG_CONFIRM_DIAGLOG_FRAGMENT = TransferActivityNoWizard.class.getName() + "ConfirmDialogTag";
    private static final String TAG_ACTIVE_FRAGMENT = TransferActivityNoWizard.class.getName() + "TAG_ACTIVE_FRAGMENT";
    private static final String TAG_CREDITOR_DIALOG = TransferActivityNoWizard.class.getName() + "TAG_CREDITOR_DIALOG";


    /**
     * Opens the transfer screen with no preselected from-account.
     */
    public static Intent getLauncherIntent(final Context context) {
        return getLauncherIntent(context, null);
    }

    /**
     * A non-null account is put as a Serializable extra, and onCreate hands it to the State so the
     * new form starts with that account selected.
     */
    public static Intent getLauncherIntent(final Context context, final AccountImpl accountImpl) {
        Intent intent = new Intent(context, TransferActivityNoWizard.class);
        if (accountImpl != null) {
            intent.putExtra(DATA_ACCOUNT_NO, accountImpl);
        }
        return intent;
    }

    /**
     * Market-specific strategy, set in onCreate before any fragment or menu is built; the menu,
     * the form fragment and the to-account input all read from it.
     */
    private State state;

    /**
     * The main form; it is hidden, not removed, while an input fragment is shown, so the values
     * entered stay in place.
     */
    private AbstractTransferFragmentNoWizard transferFragment;
    /**
     * Cached in onCreateOptionsMenu so showMenuOptions can toggle visibility later; each may stay
     * null if the menu layout lacks that item.
     */
    private MenuItem menuItemCreditor = null;
    private MenuItem menuItemPay = null;
    private MenuItem menuItemOutbox = null;
    private MenuItem menuItemUseReference = null;
    /**
     * Number of cached creditors, or -1 when the list has not loaded or came back empty; -1 both
     * hides the creditor menu item and makes workerReady fetch again.
     */
    private int creditorListSize = -1;

    /**
     * Last creditor list from the server, saved across recreation and handed to CreditorDialog and
     * getCreditor.
     */
    CreditorListTransfer mCreditors[];

    @Override
    protected int getTitleId() {
        return R.string.transfer_title;
    }

    /**
     * On recreation the form fragment is found again by its tag rather than added a second time,
     * which would stack two forms in the content frame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = TransferConfigurationProvider.getTransferConfiguration().getTransferNoWizardState();

        FragmentManager fm = getSupportFragmentManager();

        transferFragment = (AbstractTransferFragmentNoWizard) fm.findFragmentByTag(TAG_TRANSFER_FRAGMENT);

        if (transferFragment == null) {
            if (getIntent().hasExtra(DATA_ACCOUNT_NO)) {
                AccountImpl accountImpl = (AccountImpl) getIntent().getSerializableExtra(DATA_ACCOUNT_NO);
                transferFragment = state.newInstance(accountImpl);
            } else {
                transferFragment = state.newInstance();
            }
            fm.beginTransaction()
                    .add(getMainContentFrameResourceId(), transferFragment, TAG_TRANSFER_FRAGMENT)
                    .commit();
        }

        // Restores the creditor cache so workerReady skips the fetch when a size other than -1 was
        // saved.
        if (savedInstanceState != null) {
            creditorListSize = savedInstanceState.getInt(DATA_CREDITOR_SIZE);
            mCreditors = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_CREDITORS), CreditorListTransfer.class);

        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A fetch can still be running after the activity is recreated, so the progress indicator
        // is shown again to match it.
        if (commonTaskWorker.isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(state.getMenuLayoutId(), menu);

        menuItemCreditor = menu.findItem(R.id.action_payment_creditor);
        menuItemPay = menu.findItem(R.id.action_pay);
        menuItemOutbox = menu.findItem(R.id.action_outbox);
        menuItemUseReference = menu.findItem(R.id.action_use_creditor_reference);
        showMenuOptions(true);

        MenuItem item = menu.findItem(R.id.action_use_creditor_reference);
        if (item != null) {
            item.setChecked(PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_payment_creditor) {
            startActivityForResult(CreditorListActivity.getLauncherIntent(this, CreditorPaymentType.TRANSFER_DK), REQUEST_CODE_CREDITOR);
            return true;
        } else if (item.getItemId() == R.id.action_pay) {
            transferFragment.setOutbox(false);
            if (!transferFragment.hasErrors()) {
                enableMenuItems(false);
                showMenuProgressIndicator(R.id.action_pay);
                transferFragment.pay();
            }
            return true;
        } else if (item.getItemId() == R.id.action_outbox) {
            transferFragment.setOutbox(true);
            if (!transferFragment.hasErrors()) {
                enableMenuItems(false);
                showMenuProgressIndicator(R.id.action_outbox);
                transferFragment.startAddToOutbox();
            }
            return true;
        } else if (item.getItemId() == R.id.action_use_creditor_reference) {
            // Toggles the check mark, stores the new value as a preference, and lets the form
            // adjust its creditor-reference field to match.
            item.setChecked(!item.isChecked());

            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {

                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference.name(), item.isChecked());
                }
            });

            if (transferFragment != null) {
                transferFragment.adjustCreditorReference();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        transferFragment.onActivityResult(requestCode, resultCode, data);

        // A chosen creditor fills the form. A clearing choice keeps the menu disabled and passes
        // the choice on so the pending payment can go on. Any other result, including a cancel,
        // restores the menu and re-enables the form.
        if (requestCode == REQUEST_CODE_CREDITOR && resultCode == Activity.RESULT_OK) {
            transferFragment.setTransferData((CreditorPayment) data.getSerializableExtra(CreditorListActivity.DATA_CREDITOR));
        } else if (requestCode == REQUEST_CODE_CLEARING && resultCode == Activity.RESULT_OK) {
            showMenuProgressIndicator(R.id.action_pay);
            enableMenuItems(false);
            ClearingChoice clearingType = (ClearingChoice) data.getExtras().getSerializable(ClearingQuestionActivity.CLEARING_TYPE);
            transferFragment.setClearingType(clearingType);
        } else {
            hideMenuProgressIndicator();
            enableMenuItems(true);
            transferFragment.enableForm(transferFragment.getView(), true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_CREDITOR_SIZE, creditorListSize);
        outState.putSerializable(DATA_CREDITORS, mCreditors);
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration configuration) {
        return configuration.isTransfer();
    }

    @Override
    public void onEditTransfer(PaymentTransfer transferObject, Enum<?> page) {
        if (page instanceof Page) {
            startActivityForResult(state.getLauncherIntent(this,
                    TransferViewModel.getTransferViewModel(transferObject), (Page) page),
                    AbstractTransferFragmentNoWizard.REQUEST_CODE_TRANSFER);
        }
    }

    @Override
    public void onPaymentOrTransferToOutboxSucceeded(int outboxId) {
        DefaultToast.makeText(this, R.string.transfer_toOutbox_label, Toast.LENGTH_LONG).show();
        transferFragment.resetDataSet();
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void onFailed() {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    /**
     * Hides rather than removes the form so its state survives, and hides the pay and outbox
     * actions while the input fragment is shown; the subtitle shows the input fragment's title.
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        showMenuOptions(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(transferFragment);
        ft.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        ft.commit();

        getSupportActionBar().setSubtitle(fragment.getTitle());
        getSupportActionBar().collapseActionView();
    }

    @Override
    public void onBackPressed() {
        showMenuOptions(true);
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(activeFragment);
            ft.show(transferFragment);
            ft.commit();

            getSupportActionBar().setSubtitle("");
            refreshFormFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Redraws the form and rebuilds its input fields so values set while the input fragment was
     * open are displayed.
     */
    private void refreshFormFragment() {
        AbstractTransferFragmentNoWizard formFragment = (AbstractTransferFragmentNoWizard) getSupportFragmentManager().findFragmentByTag(TAG_TRANSFER_FRAGMENT);
        if (formFragment != null) {
            formFragment.refreshView();
            formFragment.setupInputFields();
        }
    }

    /**
     * Same as the back handling, but with no fallback, so input callbacks can call it safely when
     * no input fragment is open.
     */
    private void closeActiveFragment() {
        showMenuOptions(true);
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(activeFragment);
            ft.show(transferFragment);
            ft.commit();

            getSupportActionBar().setSubtitle("");
            refreshFormFragment();
        }
    }

    /**
     * The creditor item needs both show and a non-empty cached list, e.g. show=true with 3
     * creditors makes it visible, while show=true with creditorListSize -1 keeps it hidden.
     */
    private void showMenuOptions(boolean show) {
        if (menuItemCreditor != null) {
            menuItemCreditor.setVisible(show && creditorListSize > 0);
        }

        if (menuItemPay != null) {
            menuItemPay.setVisible(show);
        }

        if (menuItemOutbox != null) {
            menuItemOutbox.setVisible(show);
        }

        if (menuItemUseReference != null) {
            menuItemUseReference.setVisible(show);
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean reloadWithNavigationDrawer() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public void workerReady() {
        if (creditorListSize == -1) {
            commonTaskWorker.execute(new CommonTaskWorker.Executor<CreditorListTransfer[]>() {
                @Override
                public void execute(final AbstractResponseListener<CreditorListTransfer[]> responseListener) {
                    showProgressBar();
                    responseListener.success(null);
                    responseListener.done();
                    // The service result is passed through to the worker's listener, which calls
                    // this activity's success and done; network errors are dropped, so the
                    // creditor list stays at -1 and its menu item stays hidden.
                    TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(responseListener.getActivityProvider()) {
                        @Override
                        public void success(CreditorListTransfer[] result) {
                            responseListener.success(result);
                        }

                        @Override
                        public void done() {
                            responseListener.done();
                        }

                        @Override
                        public void cancel() {
                            responseListener.cancel();
                        }

                        @Override
                        public void error(NetworkError status, CreditorListTransfer[] nextTask) {
                            // Ignoring for now

                        }
                    });
                }
            });
        }
    }

    @Override
    public void success(CreditorListTransfer[] result) {
        // A null or empty result maps to -1, e.g. 4 creditors gives 4 and an empty array gives -1,
        // so an empty list behaves like one that was never loaded.
        creditorListSize = (result != null && result.length != 0) ? result.length : -1;
        mCreditors = result;
    }

    @Override
    public void error(NetworkError status,
                      CreditorListTransfer[] nextTask) {
    }

    @Override
    public void done() {
        showMenuOptions(true);
        hideProgressIndicator();
    }

    @Override
    public void onPaymentOrTransferFromOutboxSucceeded() {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void onDeletionFromOutboxSucceeded() {
        onPaymentOrTransferFromOutboxSucceeded();
    }

    @Override
    public void clearingQuestionCalled(SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType type) {
        startActivityForResult(ClearingQuestionActivity.getLauncherIntent(this, type), REQUEST_CODE_CLEARING);
    }

    @Override
    public void transferConfirmationNeeded(String message) {
        GenericDialog dialog = GenericDialog.newConfirmationWithStringInstance(getString(R.string.transfer_confirmTransfer_title), message, REQUEST_CODE_CONFIRM_DIALOG);
        dialog.show(getSupportFragmentManager(), TAG_CONFIRM_DIAGLOG_FRAGMENT);
    }

    @Override
    public void duplicateConfirmationNeeded(String message, boolean outbox) {
        // The request code records whether the duplicate came from pay or from outbox, so
        // questionOk can resume the right action.
        int requestCode = outbox ? REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG : REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG;
        GenericDialog dialog = GenericDialog.newConfirmationWithStringInstance(getString(R.string.transfer_duplicateConfirmationNeeded_warning_title), message, requestCode);
        dialog.show(getSupportFragmentManager(), TAG_CONFIRM_DIAGLOG_FRAGMENT);
    }

    @Override
    public void questionOk(int requestCode) {

        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_DIALOG:
                transferFragment.pay(true);
                break;
            case REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG:
                transferFragment.duplicateConfirmedPay();
                break;
            case REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG:
                transferFragment.duplicateConfirmed();
                break;
            default:
                super.questionOk(requestCode);
        }
    }

    @Override
    public void questionCancelled(int requestCode) {
        if (requestCode == REQUEST_CODE_CONFIRM_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG) {
            transferFragment.edit();
            hideMenuProgressIndicator();
            enableMenuItems(true);
        }
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG) {
            transferFragment.duplicateConfirmationCancelled();
        }
    }

    @Override
    public void onFromAccountClicked(final String accountId) {
        takeDownKeyboardAndApplyFragment(FromAccountFormInputFragment.newInstance(accountId));
    }

    @Override
    public void onAmountClicked(Amount amount, String debtorId) {
        AccountImpl debtorAccount = debtorId != null ? AccountService.getAccountById(debtorId) : null;
        takeDownKeyboardAndApplyFragment(AmountFormInputFragment.newInstance(
                amount != null ? amount.getValue() : 0,
                debtorAccount,
                true));
    }

    @Override
    public void onToAccountClicked() {

        takeDownKeyboardAndApplyFragment(state.getToAccountFragment(transferFragment.getTransferObject().getDebtorResource().getId(),
                ((PaymentResourceCreditorAccount) transferFragment.getTransferObject().getCreditorResource()).getId(),
                ((PaymentResourceCreditorAccount) transferFragment.getTransferObject().getCreditorResource()).getCreditorReference()));
    }

    /**
     * When a view has focus, the keyboard is asked to hide and the fragment is applied from the
     * ResultReceiver callback. If hideSoftInputFromWindow returns false, or no view has focus, the
     * fragment is applied at once, so each path applies it once.
     */
    public void takeDownKeyboardAndApplyFragment(final AbstractFormInputFragment fragment) {
        View currentView = getCurrentFocus();
        boolean value = true;
        if (currentView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            value = !imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    applyFragment(fragment);
                }
            });
        }
        if (value) {
            applyFragment(fragment);
        }
    }

    @Override
    public void onCurrencyClicked(CurrencyType currency) {
        takeDownKeyboardAndApplyFragment(CurrencyFragmentNoWizard.newInstance(currency));
    }

    @Override
    public void onClearingChoiceClicked(ClearingChoice choice) {
        takeDownKeyboardAndApplyFragment(ClearingQuestionFragmentNoWizard.newInstance(choice));
    }

    @Override
    public void onCancelled() {
        closeActiveFragment();
    }

    @Override
    public void onFromAccountSelected(final AccountImpl account) {
        transferFragment.setFromAccount(account.getId());
        closeActiveFragment();
    }

    @Override
    public void onAmountSet(final long value, boolean currencyConfirmed) {

        if (transferFragment.getTransferObject().getAmount() == null) {
            transferFragment.setAmount(new Amount(value));
        }
        transferFragment.setAmount(transferFragment.getTransferObject().getAmount().changeValue(value));

        closeActiveFragment();
    }

    @Override
    public void onToAccountSelected(final String id, final String name) {
        onToAccountChanged(id);
        transferFragment.getTransferViewModel().setCreditorName(name);
        closeActiveFragment();
    }

    @Override
    public void onToAccountChanged(final String id) {
        transferFragment.getTransferViewModel().setCreditorName(null);
        // The typed id is converted by the configured formatter into the form the API expects
        // before it is stored.
        transferFragment.setToAccount(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(id));
    }

    @Override
    public void onCurrencyChanged(final CurrencyType currency) {

        // A missing amount becomes 0 so that picking a currency before an amount still records the
        // currency.
        if (transferFragment.getTransferObject().getAmount() == null) {
            transferFragment.getTransferObject().setAmount(new Amount(0));

        }
        transferFragment.setAmount(transferFragment.getTransferObject().getAmount().changeCurrency(currency));

        closeActiveFragment();
    }

    @Override
    public void onClearingSet(ClearingChoice clearing) {
        transferFragment.setClearingTypeField(clearing);
        // Any clearing other than Standard removes the payment date from the transfer.
        if (!clearing.equals(ClearingChoice.Standard)) {
            transferFragment.getTransferObject().setPaymentDate(null);
        }
        closeActiveFragment();
    }

    @Override
    public void onSaveCreditor(long debtorAccountId, long creditorAccountId, String creditorReference) {
        // The cached creditor list is passed so the dialog can work with existing creditors; it is
        // null when the list has not loaded.
        CreditorDialog dialog = CreditorDialog.getInstance(debtorAccountId, creditorAccountId, creditorReference, mCreditors, true);
        dialog.show(getSupportFragmentManager(), TAG_CREDITOR_DIALOG);
    }

    @Override
    public void onEditCreditor(long creditorId, long debtorAccountId, String creditorReference, boolean editCredAccount) {
        CreditorDialog dialog = CreditorDialog.getInstance(creditorId, debtorAccountId, creditorReference, mCreditors, editCredAccount);
        dialog.show(getSupportFragmentManager(), TAG_CREDITOR_DIALOG);
    }

    @Override
    public void creditorPaymentSelected(long creditorId, long accountId, String selectedAccountId) {
        // Uses the cached creditor's name when the id matches; otherwise the selected account id
        // is passed as the label.
        Creditor<PaymentResourceCreditorAccount> creditor = getCreditor(creditorId);

        if (transferFragment != null) {
            transferFragment.creditorChosen(creditorId, accountId, creditor != null ? getCreditor(creditorId).getName() : selectedAccountId);
        }
    }

    @Override
    public void creditorPaymentCancelled() {
        if (transferFragment != null) {
            transferFragment.creditorCancelled();
        }
    }


    /**
     * Linear search of the cached list that matches the argument against each creditor's id;
     * returns null when the list is not loaded or nothing matches.
     */
    private Creditor<PaymentResourceCreditorAccount> getCreditor(long accountNo) {
        if (mCreditors == null) {
            return null;
        }
        for (Creditor<PaymentResourceCreditorAccount> creditor : mCreditors) {
            if (accountNo == creditor.getCreditorId()) {
                return creditor;
            }
        }
        return null;
    }


    /**
     * Market-specific behaviour: form fragment, to-account input, menu, wizard launcher and
     * message length limits.
     */
    public interface State {

        AbstractTransferFragmentNoWizard newInstance();

        AbstractTransferFragmentNoWizard newInstance(AccountImpl account);

        AbstractToAccountFormInputFragment getToAccountFragment(String accountId, String defaultCreditorAccountId, String defaultCreditorReference);

        int getMenuLayoutId();

        Intent getLauncherIntent(final Context context, TransferViewModel transferViewModel, Page page);

        int getSenderMessageMaxLength();

        int getReceiverMessageMaxLength();
    }

    /**
     * Defaults shared by the variants: the DK form fragment, the standard to-account input, and
     * 20-character limits for both sender and receiver messages.
     */
    public static abstract class AbstractState implements State {

        @Override
        public AbstractTransferFragmentNoWizard newInstance() {
            return DKTransferFragmentNoWizard.newInstance();
        }

        @Override
        public AbstractTransferFragmentNoWizard newInstance(AccountImpl accountImpl) {
            return DKTransferFragmentNoWizard.newInstance(accountImpl);
        }

        @Override
        public AbstractToAccountFormInputFragment getToAccountFragment(String accountId, String creditorAccountId, String creditorReference) {
            return ToAccountFormInputFragment.newInstance(accountId, creditorAccountId, creditorReference);
        }

        @Override
        public int getSenderMessageMaxLength() {
            return 20;
        }

        @Override
        public int getReceiverMessageMaxLength() {
            return 20;
        }
    }

    /**
     * Uses only the defaults apart from its menu and wizard activity.
     */
    public static class DKState extends AbstractState {

        @Override
        public int getMenuLayoutId() {
            return R.menu.transfer_menu_dk;
        }

        @Override
        public Intent getLauncherIntent(final Context context, TransferViewModel transferViewModel,Page page) {
            return TransferWizardActivityDK.getLauncherIntent(context, transferViewModel, page);
        }

    }

    /**
     * Uses its own form fragment and tighter limits of 19 for the sender message and 12 for the
     * receiver message.
     */
    public static class SEState extends AbstractState {

        @Override
        public int getMenuLayoutId() {
            return R.menu.transfer_menu_se;
        }

        @Override
        public Intent getLauncherIntent(final Context context, TransferViewModel transferViewModel,Page page) {
            return TransferWizardActivitySE.getLauncherIntent(context, transferViewModel, page);
        }

        @Override
        public AbstractTransferFragmentNoWizard newInstance() {
            return SETransferFragmentNoWizard.newInstance();
        }

        @Override
        public AbstractTransferFragmentNoWizard newInstance(AccountImpl accountImpl) {
            return SETransferFragmentNoWizard.newInstance(accountImpl);
        }

        @Override
        public int getSenderMessageMaxLength() {
            return 19;
        }

        @Override
        public int getReceiverMessageMaxLength() {
            return 12;
        }
    }


    /**
     * Uses its own form fragment and a to-account input that takes a credit account type in place
     * of the default creditor reference.
     */
    public static class NOState extends AbstractState {

        @Override
        public int getMenuLayoutId() {
            return R.menu.transfer_menu_no;
        }

        @Override
        public Intent getLauncherIntent(final Context context, TransferViewModel transferViewModel, Page page) {
            return TransferWizardActivityNO.getLauncherIntent(context, transferViewModel, page);
        }

        @Override
        public AbstractTransferFragmentNoWizard newInstance() {
            return NOTransferFragmentNoWizard.newInstance();
        }

        @Override
        public AbstractTransferFragmentNoWizard newInstance(AccountImpl accountImpl) {
            return NOTransferFragmentNoWizard.newInstance(accountImpl);
        }

        @Override
        public AbstractToAccountFormInputFragment getToAccountFragment(String accountId, String defaultCreditorAccountId, String defaultCreditorReference) {
            return NOToAccountFormInputFragment.newInstance(accountId, defaultCreditorAccountId, WizardAccountFragment.AccountType.credit);
        }
    }

    @Override
    public OutboxPaymentDetailsTransfer getDetails(Object transferViewModel) {
        return null;
    }
}
