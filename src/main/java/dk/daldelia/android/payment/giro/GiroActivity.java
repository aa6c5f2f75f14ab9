/*
 * Hosts the giro payment screen. It adds the giro fragment chosen by the configured State and a
 * headless GiroWorker fragment, and finds both again by tag after re-creation. Creditors are
 * loaded once through the worker; their count drives whether the creditor menu item is visible,
 * and the array supplies names for chosen creditors. Pay and outbox menu actions go to the
 * fragment as a TransferActionInterface; the menu is disabled with a progress indicator until a
 * success, failure or duplicate-cancel callback turns it back on. Duplicate warnings and creditor
 * dialogs are shown here, and their answers are routed back to the fragment.
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.CreditorDialog;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.TransferActionInterface;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.PaymentCallback;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

public class GiroActivity extends AbstractSignActivity implements PaymentCallback, GiroWorker.CallBack,
    CreditorDialog.Callback
{
    /**
     * Two separate codes let questionOk and questionCancelled tell a duplicate warning for direct
     * payment apart from one for adding to the outbox.
     */
    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG = 312;

    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 313;

    /**
     * Intent extra holding the account number. When it is absent, onCreate passes null to the
     * State's getGiroFragment.
     */
    private static final String DATA_ACCOUNT_NO = GiroActivity.class.getName() + "AccountNo";

    /**
     * Fragment tags are the only way this activity finds its fragments again, including after
     * re-creation.
     */
    private static final String TAG_GIRO_FRAGMENT = GiroActivity.class.getName() + "GiroFragment";

    private static final String TAG_GIRO_WORKER = GiroActivity.class.getName() + "TAG_GIRO_WORKER";

    private static final String TAG_CREDITOR_DIALOG = GiroActivity.class.getName() + "TAG_CREDITOR_DIALOG";

    private static final String TAG_CONFIRM_DIALOG = GiroActivity.class.getName() + "TAG_CONFIRM_DIALOG";

    /**
     * Save keys for the creditor count and the creditor array, so a re-created activity does not
     * load them again.
     */
    private static final String DATA_CREDITOR_SIZE = GiroActivity.class.getName() + "CreditorSize";

    private static final String DATA_CREDITORS = GiroActivity.class.getName() + ".Creditors";

    public static Intent getLauncherIntent(final Context context, final String accountNo)
    {
        Intent launchIntent = new Intent(context, GiroActivity.class);
        launchIntent.putExtra(DATA_ACCOUNT_NO, accountNo);
        return launchIntent;
    }

    public static Intent getLauncherIntent(final Context context)
    {
        return new Intent(context, GiroActivity.class);
    }


    /**
     * -1 means creditors have not been loaded yet; 0 means they were loaded and the list was empty
     * or null. giroWorkerReady loads only while it is -1.
     */
    private int creditorListSize = -1;

    private MenuItem menuItemCreditor;

    /**
     * Taken from the payment configuration when the activity is constructed; it decides the
     * fragment class, the edit activity and whether a payee list exists.
     */
    private final State mGiroState = PaymentConfigurationProvider.getPaymentConfiguration().getGiroState();

    /**
     * Last loaded creditors, used to look up names and passed to CreditorDialog; may be null
     * before loading.
     */
    CreditorListPaymentCard[] mCreditors;

    @Override
    protected int getTitleId()
    {
        return R.string.giro_title;
    }


    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean reloadWithNavigationDrawer()
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration)
    {
        // The screen is offered only when the service configuration enables payment cards.
        return serviceConfiguration.isPaymentCard();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        AbstractGiroFragment mGiroFragment = getGiroFragment();
        // After re-creation the fragment manager has already restored the fragments, so new ones
        // are added only when the tag lookup finds nothing, which avoids duplicates.
        if (mGiroFragment == null)
        {
            String accountNo = getIntent().getStringExtra(DATA_ACCOUNT_NO);
            mGiroFragment = mGiroState.getGiroFragment(accountNo);
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mGiroFragment,
                TAG_GIRO_FRAGMENT).commit();
        }
        if (getGiroWorker() == null)
        {
            // Added without a container, so the worker has no view.
            GiroWorker dkGiroWorker = new GiroWorker();
            fragmentManager.beginTransaction().add(dkGiroWorker, TAG_GIRO_WORKER).commit();
        }
        if (savedInstanceState != null)
        {
            // A count saved as -1 stays -1, so the creditors are loaded again once the worker
            // reports it is ready.
            creditorListSize = savedInstanceState.getInt(DATA_CREDITOR_SIZE);
            mCreditors = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_CREDITORS),
                CreditorListPaymentCard.class);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // If the worker is still loading when the activity comes back, the progress indicator is
        // shown again.
        if (getGiroWorker() != null && getGiroWorker().isRunning())
        {
            showProgressIndicator();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_CREDITOR_SIZE, creditorListSize);
        outState.putSerializable(DATA_CREDITORS, mCreditors);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results go to the fragment, including those for REQUEST_CREDITOR and
        // REQUEST_CODE_EDIT_GIRO.
        if (resultCode == RESULT_OK)
        {
            Fragment fragment = getGiroFragment();
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.giro_menu, menu);
        menuItemCreditor = menu.findItem(R.id.action_payment_creditor);
        // If creditors arrived before the menu existed, visibility is applied now; otherwise
        // creditorsLoaded applies it once menuItemCreditor is set.
        if (creditorListSize != -1)
        {
            adjustCreditorAction();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.action_payment_creditor)
        {
            Intent creditorIntent = CreditorListActivity
                .getLauncherIntent(this, CreditorPaymentType.PAYMENTCARD);
            // The creditor list result comes back through onActivityResult and reaches the
            // fragment only when it is RESULT_OK.
            startActivityForResult(creditorIntent, AbstractGiroFragment.REQUEST_CREDITOR);
            return true;
        }
        if (item.getItemId() == R.id.action_pay)
        {
            // Pay runs only when the fragment reports no errors; the click is consumed either way.
            // Menu items stay disabled until a success, onFailed, or a cancelled duplicate warning
            // turns them back on.
            if (!getTransferActionInterface().hasErrors())
            {
                showMenuProgressIndicator(R.id.action_pay);
                enableMenuItems(false);
                getTransferActionInterface().pay();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_outbox)
        {
            // Same guard and disabling as pay, but it starts adding the payment to the outbox.
            if (!getTransferActionInterface().hasErrors())
            {
                showMenuProgressIndicator(R.id.action_outbox);
                enableMenuItems(false);
                getTransferActionInterface().startAddToOutbox();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void adjustCreditorAction()
    {
        if (menuItemCreditor != null)
        {
            // Shown only when at least one creditor was loaded and the State has a payee list; a
            // loaded count of 0 hides the item.
            menuItemCreditor.setVisible(creditorListSize > 0 && mGiroState.hasPayeeList());
        }
    }

    private TransferActionInterface getTransferActionInterface()
    {
        // The giro fragment serves as the TransferActionInterface, so it is looked up by tag on
        // each call.
        return getGiroFragment();
    }

    private AbstractGiroFragment getGiroFragment()
    {
        return (AbstractGiroFragment) getSupportFragmentManager().findFragmentByTag(TAG_GIRO_FRAGMENT);
    }

    @Override
    public void creditorsLoaded(final CreditorListPaymentCard[] creditors)
    {
        // A null result counts as an empty list, which moves the count off -1 so that no further
        // load starts.
        creditorListSize = creditors == null ? 0 : creditors.length;
        mCreditors = creditors;
        adjustCreditorAction();
    }

    @Override
    public void onCreditorsDone()
    {
        // Hides the indicator shown in giroWorkerReady or onResume.
        hideProgressIndicator();
    }

    @Override
    public void giroWorkerReady()
    {
        // Starts the single creditor load, only when the worker is idle and nothing has been
        // loaded yet.
        if (!getGiroWorker().isRunning() && creditorListSize == -1)
        {
            showProgressIndicator();
            getGiroWorker().loadCreditors(CreditorPaymentType.PAYMENTCARD);
        }
    }

    private GiroWorker getGiroWorker()
    {
        return (GiroWorker) getSupportFragmentManager().findFragmentByTag(TAG_GIRO_WORKER);
    }

    @Override
    public void onEditGiro(final PaymentCard outbox, final Enum<?> page)
    {
        // The page is cast to GiroPage, so callers must pass a GiroPage. The edit activity's
        // RESULT_OK comes back under REQUEST_CODE_EDIT_GIRO and is forwarded to the fragment.
        Intent editGiroIntent = mGiroState.getEditActivity(this, outbox, (GiroPage) page);
        startActivityForResult(editGiroIntent, OutboxDetailsActivityDK.REQUEST_CODE_EDIT_GIRO);
    }

    @Override
    public void onSaveCreditor(long accountNumber, long memberNumber, String name)
    {
        // Same dialog as onEditCreditor, but the last argument is always true here, while
        // onEditCreditor passes the caller's isNewInput.
        CreditorDialog creditorDialog = CreditorDialog
            .getInstance(accountNumber, memberNumber, name, mCreditors, true);
        creditorDialog.show(getSupportFragmentManager(), TAG_CREDITOR_DIALOG);
    }

    @Override
    public void onEditCreditor(long accountNumber, long memberNumber, String name, boolean isNewInput)
    {
        CreditorDialog creditorDialog = CreditorDialog
            .getInstance(accountNumber, memberNumber, name, mCreditors, isNewInput);
        creditorDialog.show(getSupportFragmentManager(), TAG_CREDITOR_DIALOG);
    }


    @Override
    public OutboxDetailsPaymentCard getGiroDetails(Object dkGiroDetails)
    {
        return null;
    }

    @Override
    public void hasInvoice(Object dkEditActivity)
    {

    }


    @Override
    public void onDeletionFromOutboxSucceeded()
    {
        // A deletion ends the same way as an outbox payment or transfer: the progress indicator is
        // hidden and the menu is enabled again.
        onPaymentOrTransferFromOutboxSucceeded();
    }

    @Override
    public void onPaymentOrTransferFromOutboxSucceeded()
    {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void onPaymentOrTransferToOutboxSucceeded(int requestCode)
    {
        // After the toast, the fragment's data is reset and the menu is re-enabled.
        DefaultToast.createText(this, R.string.giro_toOutbox_label, Toast.LENGTH_LONG).show();

        AbstractGiroFragment abstractGiroFragment = getGiroFragment();
        abstractGiroFragment.resetDataSet();

        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void onFailed()
    {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void creditorPaymentSelected(long accountNumber, long memberNumber, String name)
    {
        //here we will provide undefined creditors
        Creditor<PaymentResourceCreditorPaymentCard> creditor = getCreditor(accountNumber);
        // When the account number matches a loaded creditor, the stored name replaces the given
        // one; otherwise the given name is used. For example, account 123 with a loaded creditor
        // named "Rent" gives "Rent".
        AbstractGiroFragment abstractGiroFragment = getGiroFragment();
        if (abstractGiroFragment != null)
        {
            abstractGiroFragment.creditorChosen(accountNumber, memberNumber,
                creditor != null ? getCreditor(accountNumber).getName() : name);
        }
    }

    @Override
    public void creditorPaymentCancelled()
    {
        AbstractGiroFragment abstractGiroFragment = getGiroFragment();
        if (abstractGiroFragment != null)
        {
            abstractGiroFragment.creditorCancelled();
        }
    }

    /**
     * Linear search by creditor id that returns the first match. It returns null when creditors
     * are not loaded or when no id equals the account number.
     */
    private Creditor<PaymentResourceCreditorPaymentCard> getCreditor(long accountNumber)
    {
        if (mCreditors == null)
        {
            return null;
        }
        long number;
        for (Creditor<PaymentResourceCreditorPaymentCard> creditor : mCreditors)
        {
            number = creditor.getCreditorId();
            if (accountNumber == number)
            {
                return creditor;
            }
        }
        return null;
    }

    @Override
    public void duplicateConfirmationNeeded(String id, boolean outbox)
    {
        // The outbox flag picks the request code, and id is passed as the dialog's message string.
        int requestCode = REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG;
        if (outbox)
        {
            requestCode = REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG;
        }
        GenericDialog warningDialog = GenericDialog.newConfirmationWithStringInstance(
            getString(R.string.payment_duplicateConfirmationNeeded_warning_title), id,
            requestCode);
        warningDialog.show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
    }

    @Override
    public void questionOk(int requestCode)
    {
        // Confirming a direct payment calls duplicateConfirmedPay, confirming an outbox addition
        // calls duplicateConfirmed, and any other code goes to the superclass.
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG)
        {
            getGiroFragment().duplicateConfirmedPay();
        }
        else if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG)
        {
            getGiroFragment().duplicateConfirmed();
        }
        else
        {
            super.questionOk(requestCode);
        }
    }

    @Override
    public void questionCancelled(int requestCode)
    {
        // Cancelling either warning re-enables the menu left disabled by pay or outbox, and tells
        // the fragment.
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG ||
            requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG)
        {
            hideMenuProgressIndicator();
            enableMenuItems(true);
            getGiroFragment().duplicateConfirmationCancelled();
        }
        else
        {
            super.questionCancelled(requestCode);
        }
    }


    /**
     * Variant-specific settings: the fragment and edit activity to create, whether a payee list
     * exists, and two flags, BG and PG.
     */
    public interface State
    {
        AbstractGiroFragment getGiroFragment(String accountNo);

        Intent getEditActivity(final Context context, Payment<PaymentResourceCreditorPaymentCard> outbox,
                               GiroPage page);

        boolean hasPayeeList();

        boolean isBgEnabled();

        boolean isPgEnabled();
    }

    /**
     * Uses GiroFragment and GiroEditActivity, has a payee list, and turns both BG and PG off.
     */
    public static class DKState implements State
    {

        public boolean isBgEnabled()
        {
            return false;
        }

        public boolean isPgEnabled()
        {
            return false;
        }

        public AbstractGiroFragment getGiroFragment(String accountNo)
        {
            return GiroFragment.newInstance(accountNo);
        }

        public Intent getEditActivity(final Context context, Payment<PaymentResourceCreditorPaymentCard> outbox,
                                      GiroPage page)
        {
            return GiroEditActivity.newInstance(context, outbox, page);
        }

        public boolean hasPayeeList()
        {
            return true;
        }
    }

    /**
     * Uses the SE fragment and edit activity, has a payee list, and turns both BG and PG on.
     */
    public static class SEState implements State
    {
        @Override
        public boolean isBgEnabled()
        {
            return true;
        }

        @Override
        public boolean isPgEnabled()
        {
            return true;
        }

        @Override
        public AbstractGiroFragment getGiroFragment(String accountNo)
        {
            return GiroFragmentSE.newInstance(accountNo);
        }

        @Override
        public Intent getEditActivity(final Context context, Payment<PaymentResourceCreditorPaymentCard> outbox,
                                      GiroPage page)
        {
            return GiroEditActivitySE.newInstance(context, outbox, page);
        }

        @Override
        public boolean hasPayeeList()
        {
            return true;
        }
    }

    /**
     * Same as SEState except that PG is disabled.
     */
    public static class BraBankState extends SEState
    {
        @Override
        public boolean isPgEnabled()
        {
            return false;
        }
    }

    /**
     * Inherits all of SEState's behaviour unchanged.
     */
    public static class EkoBankState extends SEState
    {
    }
}
