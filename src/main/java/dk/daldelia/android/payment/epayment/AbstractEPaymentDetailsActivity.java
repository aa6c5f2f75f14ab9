/*
 * Shows a pager of e-payment detail fragments, one per EPaymentViewModel, and routes menu actions,
 * dialog answers and edit results to the fragment on the current page. The list comes from a
 * session attribute set by addExtras, or from the saved state after recreation. The page opened
 * first is the one whose e-card number matches the extra. Fragments report back through the
 * EPaymentCallback methods, which update the menu and pager scrolling; an update starts a reload
 * of e-payments and closes the activity. Subclasses supply the fragment type and the menu layout.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.CommonTaskWorker;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.outbox.EPaymentCallback;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEPaymentDetailsActivity extends AbstractSignActivity
        implements EPaymentCallback, CommonTaskWorker.TaskCallback<EPaymentViewModel[]>, GenericDialog.Callback
{
    private static final String EPAYMENT_ECARD_NUMBER = "EPAYMENT_ECARD_NUMBER";

    private static final String EPAYMENT_DETAILS_TRANFERS = "EPAYMENT_DETAILS_TRANSFER";

    private static final String EPAYMENT_DETAILS_EDITING = "EPAYMENT_DETAILS_EDITING";

    private int actionSpinnerId = -1;

    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 786;

    private static final int REQ_CODE_WIZARD_CLOSED = 31;

    /**
     * Backs the pager adapter; success replaces it as a whole with a new array.
     */
    private EPaymentViewModel epayments[];

    private EPaymentDetailPagerAdapter adapter;

    private MenuItem menuItemDelete;
    private MenuItem menuItemInvoice;

    private MenuItem menuItemPay;

    private MenuItem menuItemOutbox;

    private String ecardNumber;

    /**
     * Edit results keyed by e-card number, kept when no fragment was registered for the current
     * page; read back through getEPaymentDetails.
     */
    private Map<String, EPaymentViewModel> details = new HashMap<String, EPaymentViewModel>(
            3);

    /**
     * One flag per e-payment: sized to the list on first creation and restored from saved state on
     * recreation.
     */
    private boolean editing[];

    /**
     * The list travels through a session attribute, not the intent; only the e-card number of the
     * page to open goes in as an extra. Must be called on the intent before the activity starts.
     */
    static Intent addExtras(Intent intent, String ecardNumber,
            EPaymentViewModel[] epayments)
    {
        MobilebankApplication.setAttribute(SessionKey.CURRENT_EPAYMENT_LIST,
                epayments);
        intent.putExtra(EPAYMENT_ECARD_NUMBER, ecardNumber);
        return intent;
    }

    @Override
    protected AbstractTaskActivity.PagerType getPagerType()
    {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.epayment_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // After recreation, the bundle copy written in onSaveInstanceState is used instead of
            // the session attribute.
            epayments = MobilebankApplication.getArray(savedInstanceState
                    .getSerializable(EPAYMENT_DETAILS_TRANFERS),
                    EPaymentViewModel.class);
            ecardNumber = savedInstanceState.getString(EPAYMENT_ECARD_NUMBER);
            editing = savedInstanceState.getBooleanArray(EPAYMENT_DETAILS_EDITING);
        } else
        {
            epayments = (EPaymentViewModel[]) MobilebankApplication
                    .getSessionAttribute(SessionKey.CURRENT_EPAYMENT_LIST);
            // Throws if the session attribute is missing, since epayments would then be null.
            editing = new boolean[epayments.length];
            ecardNumber = getIntent().getStringExtra(EPAYMENT_ECARD_NUMBER);
        }

        getViewPager().setAdapter(adapter = new EPaymentDetailPagerAdapter());
        // The pager and the indicator both start on the page that matches ecardNumber, or on page
        // 0.
        getViewPager().setCurrentItem(getSelectedIndex());
        getLinePageIndicator().setViewPager(getViewPager(), getSelectedIndex());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(EPAYMENT_ECARD_NUMBER, ecardNumber);
        outState.putSerializable(EPAYMENT_DETAILS_TRANFERS, epayments);
        outState.putSerializable(EPAYMENT_DETAILS_EDITING, editing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Any item the subclass layout lacks comes back null from findItem; enableMenu and
        // showMenu check for that.
        getMenuInflater().inflate(getEPaymentMenuLayout(), menu);
        menuItemPay = menu.findItem(R.id.action_pay);
        menuItemOutbox = menu.findItem(R.id.action_outbox);

        menuItemDelete = menu.findItem(R.id.action_delete);
        menuItemInvoice = menu.findItem(R.id.action_view_invoice);

        // No fragment may be registered for the page yet; showMenu and handleAftaleGiro then
        // return early.
        showMenu(adapter.getRegisteredFragment(getViewPager()
                .getCurrentItem()));
        handleAftaleGiro(adapter.getRegisteredFragment(getViewPager()
                .getCurrentItem()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final AbstractEPaymentDetailsFragment frag = adapter
                .getRegisteredFragment(getViewPager().getCurrentItem());
        if (frag == null)
        {
            return super.onOptionsItemSelected(item);
        }
        // Remembered so epaymentUpdating can show the progress spinner on the item that started
        // the action.
        actionSpinnerId = item.getItemId();
        if (item.getItemId() == R.id.action_pay)
        {
            frag.pay();
        } else if (item.getItemId() == R.id.action_outbox)
        {
            frag.addToOutbox();
        } else if (item.getItemId() == R.id.action_delete)
        {
            frag.confirmDeletion();
        } else if (item.getItemId() == R.id.action_view_invoice)
        {
            frag.openInvoice();
        } else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Linear search by e-card number; a null ecardNumber or no match falls back to 0. Example:
     * numbers A, B, C with ecardNumber B gives 1.
     */
    private int getSelectedIndex()
    {
        for (int i = 0; i < epayments.length; i++)
        {
            if (ecardNumber != null && ecardNumber.equals(epayments[i].getEcardNumber()))
            {
                return i;
            }
        }
        return 0;
    }

    private void enableMenu(boolean enable)
    {
        if (menuItemDelete != null)
            menuItemDelete.setEnabled(enable);
        if (menuItemInvoice != null)
            menuItemInvoice.setEnabled(enable);
        if (menuItemPay != null)
            menuItemPay.setEnabled(enable);
        if (menuItemOutbox != null)
            menuItemOutbox.setEnabled(enable);
    }

    @Override
    public void epaymentUpdated(EPaymentViewModel epayment)
    {
        // Starts a reload of e-payments with true as the second argument, then finishes without
        // waiting for it.
        commonTaskWorker.execute(new CommonTaskWorker.Executor<EPayment[]>()
        {
            @Override
            public void execute(AbstractResponseListener<EPayment[]> listener)
            {
                EPaymentService.getEPayments(listener, true);
            }
        });
        finish();
    }

    @Override
    public void epaymentLoaded(EPaymentViewModel epayment)
    {
        // Callbacks for other pages are ignored, so only the visible fragment drives the menu.
        if (isCurrentPage(epayment))
        {
            showMenu(adapter.getRegisteredFragment(getViewPager()
                    .getCurrentItem()));
            handleAftaleGiro(adapter.getRegisteredFragment(getViewPager()
                    .getCurrentItem()));

            if (epayment.isAftaleGiro())
            {
                DefaultToast.createText(getMobilbankApplication(),
                        R.string.epayment_notPayable_label, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void epaymentPayable(EPaymentViewModel epayment)
    {
        if (isCurrentPage(epayment))
        {
            showMenu(adapter.getRegisteredFragment(getViewPager()
                    .getCurrentItem()));
            handleAftaleGiro(adapter.getRegisteredFragment(getViewPager()
                    .getCurrentItem()));
        }
    }

    @Override
    public EPaymentViewModel getEPaymentDetails(String eCardNumber)
    {
        return details.get(eCardNumber);
    }

    @Override
    public void epaymentUpdatingFailed(EPaymentViewModel epayment)
    {
        // Undoes epaymentUpdating: turns the fragment controls, swiping and the menu back on, and
        // hides the spinner.
        if (isCurrentPage(epayment))
        {
            adapter.getRegisteredFragment(getViewPager().getCurrentItem())
                    .enableControls();
            getViewPager().setScrollable(true);
            enableMenu(true);
            hideMenuProgressIndicator();
        }
    }

    /**
     * Compares e-card numbers. Throws if no fragment is registered for the current page or its
     * e-payment has a null number.
     */
    private boolean isCurrentPage(EPaymentViewModel epayment)
    {
        return adapter
                .getRegisteredFragment(getViewPager().getCurrentItem())
                .getEPayment().getEcardNumber()
                .equals(epayment.getEcardNumber());
    }

    @Override
    public void epaymentUpdating(EPaymentViewModel epayment)
    {
        // Swiping is blocked so the current page cannot change while the update runs; done or
        // epaymentUpdatingFailed turn it back on.
        showMenuProgressIndicator(actionSpinnerId);
        getViewPager().setScrollable(false);
    }

    @Override
    public void success(EPaymentViewModel[] result)
    {
        hideMenuProgressIndicator();
        // Read before the adapter is replaced so the same position can be restored.
        int index = getViewPager().getCurrentItem();
        epayments = result;
        // An empty list finishes the activity, but the lines below still run and install an empty
        // adapter.
        if (epayments.length == 0)
        {
            finish();
        }
        getViewPager().setAdapter(adapter = new EPaymentDetailPagerAdapter());
        getLinePageIndicator().setViewPager(getViewPager(), getSelectedIndex());
        getLinePageIndicator().notifyDataSetChanged();
        // Steps back one page only when index exceeds the new count. For example, index 4 with 3
        // pages becomes 3, while index 3 with 3 pages is passed on unchanged.
        getViewPager().setCurrentItem(
                index > adapter.getCount() ? index - 1 : index);
    }

    @Override
    public void done()
    {
        getViewPager().setScrollable(true);
        hideProgressIndicator();
    }

    /**
     * Builds a fresh fragment per position from epayments, so a replaced array needs a new
     * adapter, as success creates.
     */
    private class EPaymentDetailPagerAdapter extends
            MobilbankFragmentStatePagerAdapter<AbstractEPaymentDetailsFragment>
    {
        public EPaymentDetailPagerAdapter()
        {
            super(getSupportFragmentManager());
        }

        @Override
        public AbstractEPaymentDetailsFragment getItem(int position)
        {
            return newEPaymentDetailsInstance(epayments[position]);
        }

        @Override
        public int getCount()
        {
            return epayments.length;
        }
    }

    @Override
    public void onEditClick(Enum<?> page, EPaymentViewModel epayment)
    {
        // Only DefaultEPaymentEditDetailsActivity.Page values open the edit screen; the intent
        // comes from the payment configuration's e-payment state.
        if (page instanceof DefaultEPaymentEditDetailsActivity.Page) {
            Intent intent = PaymentConfigurationProvider.getPaymentConfiguration()
                    .getEPaymentState().getEditLauncherIntent(this,
                            (DefaultEPaymentEditDetailsActivity.Page)page, epayment);
            startActivityForResult(intent, REQ_CODE_WIZARD_CLOSED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the edit screen's result with data is handled, whatever the result code. The edited
        // model goes to the current fragment, or is kept in details under its e-card number when
        // no fragment is registered.
        if (requestCode == REQ_CODE_WIZARD_CLOSED && data != null)
        {
            EPaymentViewModel detail = (EPaymentViewModel) data
                    .getSerializableExtra(DefaultEPaymentEditDetailsActivity.EXTRA_EPAYMENT);
            if (detail == null)
            {
                return;
            }
            if (adapter.getRegisteredFragment(getViewPager().getCurrentItem()) != null)
            {
                adapter.getRegisteredFragment(getViewPager().getCurrentItem())
                        .setEPaymentDetails(detail);
            } else
            {
                details.put(detail.getEcardNumber(), detail);
            }
        }
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration)
    {
        return configuration.isEpayment();
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    /**
     * Delete and invoice are enabled once the fragment has loaded. Pay and outbox are shown or
     * hidden by payability, not disabled.
     */
    private void showMenu(AbstractEPaymentDetailsFragment registeredFragment)
    {
        if (registeredFragment == null) {
            return;
        }

        if (menuItemDelete != null)
        {
            menuItemDelete.setEnabled(registeredFragment.isLoaded());
        }
        if (menuItemInvoice != null)
        {
            menuItemInvoice.setEnabled(registeredFragment.isLoaded());
        }
        if (menuItemPay != null)
        {
            menuItemPay.setVisible(registeredFragment.isPayable());
        }
        if (menuItemOutbox != null)
        {
            menuItemOutbox.setVisible(registeredFragment.isPayable());
        }
    }

    private void handleAftaleGiro(AbstractEPaymentDetailsFragment registeredFragment)
    {
        if (registeredFragment == null)
        {
            return;
        }

        // The form is disabled for AftaleGiro e-payments; epaymentLoaded also shows a not-payable
        // toast for them.
        if (registeredFragment.getEPayment().isAftaleGiro())
        {
            registeredFragment.disableForm();
        }
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    public void confirmDeletionDialog(int title, int msg)
    {
        // The request code lets questionOk and questionCancelled tell this dialog apart from
        // others that the superclass handles.
        showConfirmationDialog(title, msg, DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
    }

    @Override
    public void questionOk(int questionCode)
    {
         // Answers to other dialogs, or answers given when no fragment is registered for the
         // current page, go to the superclass.
         if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == questionCode && adapter.getRegisteredFragment(getViewPager().getCurrentItem()) != null) {
             adapter.getRegisteredFragment(getViewPager().getCurrentItem()).confirmationConfirmed();
         } else {
             super.questionOk(questionCode);
         }
    }

    @Override
    public void questionCancelled(int questionCode)
    {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == questionCode && adapter.getRegisteredFragment(getViewPager().getCurrentItem()) != null) {
            adapter.getRegisteredFragment(getViewPager().getCurrentItem()).confirmationCancelled();
        } else {
            super.questionCancelled(questionCode);
        }
    }

    /**
     * Supplies the fragment for one e-payment; the adapter calls it for each page position.
     */
    abstract AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(
            EPaymentViewModel epayment);

    abstract int getEPaymentMenuLayout();
}
