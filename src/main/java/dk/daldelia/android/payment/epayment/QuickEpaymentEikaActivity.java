/*
 * Runs a four-page wizard for quickly paying one e-invoice from a given account, with pages for
 * amount, date, receipt choice and confirmation. The launcher intent carries the account and the
 * invoice model, and onCreate binds both to the shared EFakturaModel before building the pager.
 * Amount and date fragments report edits through callbacks. These write into the model, push valid
 * values to the confirm page if it exists, and flip the adapter's validity flags, which decide how
 * many pages can be reached. A worker fragment, kept under a fixed tag, downloads and opens the
 * invoice PDF and reports back through done().
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageCounter;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.OnNavigationListener;

import org.joda.time.LocalDate;

/**
 * Quick payment activity
 */
public class QuickEpaymentEikaActivity extends AbstractTaskActivity implements AbstractDateFragment.OnDateChangedListener,
    AbstractAmountFragment.OnAmountChangedListener,
    GenericDialog.Callback,
    OnNavigationListener,
    EPaymentInvoiceWorker.Callback,
    PaymentReceiptFragment.Callback {
  /**
   * Extra and fragment keys are prefixed with the class name so they cannot collide with keys used
   * by other components.
   */
  private static final String TAG_WORKER = QuickEpaymentEikaActivity.class.getName() + ".Worker";
  private static final String DATA_FROM_ACCOUNT = QuickEpaymentEikaActivity.class.getName() + ".FromAccount";
  private static final String DATA_EPAYMENT = QuickEpaymentEikaActivity.class.getName() + ".EPayment";
  private QuickEpaymentPagerAdapter adapter;
  /**
   * Identifies the quit-wizard dialog in questionOk, so other dialog results can be passed on to
   * the superclass.
   */
  private static final int DATA_DIALOG_REQUEST_CODE = 456;
  /**
   * Starts as Receipt.NONE and is read by the adapter whenever the receipt page is created, so a
   * recreated page shows the latest choice.
   */
  private Receipt receipt;
  private EPaymentInvoiceWorker mInvoiceWorker;
  private EFakturaModel epayment;

  /**
   * Constant order must match pager positions: getItem compares positions with ordinal(), and the
   * subtitle listener indexes values() by position.
   */
  enum Page {
    AMOUNT_MIN(R.string.epayment_amount_label),
    DATE(R.string.epayment_date_label),
    RECEIPT(R.string.payment_receipt_title),
    CONFIRM(R.string.epayment_wizard_confirmPayment_title);

    private int titleId;

    Page(final int titleId) {
      this.titleId = titleId;
    }

    int getTitleId() {
      return titleId;
    }
  }

  public static Intent getLauncherIntent(final Context context, Account account, EFakturaModel epayment) {
    Intent intent = new Intent(context, QuickEpaymentEikaActivity.class);
    intent.putExtra(DATA_FROM_ACCOUNT, account);
    intent.putExtra(DATA_EPAYMENT, epayment);
    return intent;
  }

  @Override
  protected PagerType getPagerType() {
    return PagerType.LineIndicator;
  }

  @Override
  protected int getTitleId() {
    return R.string.epayment_title;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    epayment = (EFakturaModel) getIntent().getSerializableExtra(DATA_EPAYMENT);
    // Keeps the invoice's incoming amount before onAmountChanged overwrites the amount with user
    // input.
    epayment.setOrigAmount(epayment.getAmount());
    receipt = Receipt.NONE;


    Account from = (Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT);
    epayment.setDebtorResource(PaymentResourceAccount.create(from));

    // The worker is added only on first creation. After recreation the fragment manager has
    // already restored it, so it is looked up by tag; adding it again would create a second
    // worker.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(mInvoiceWorker = EPaymentInvoiceWorker.newInstance(), TAG_WORKER)
          .commit();
    } else {
      mInvoiceWorker = (EPaymentInvoiceWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
    }

    ViewPager viewPager = getViewPager();
    // Set by hand because the page-change listener only fires when the page changes, not for the
    // initial page 0.
    getSupportActionBar().setSubtitle(Page.AMOUNT_MIN.getTitleId());
    viewPager.setAdapter(adapter = new QuickEpaymentPagerAdapter(getSupportFragmentManager()));

    getLinePageIndicator().setViewPager(viewPager);
    getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        getSupportActionBar().setSubtitle(Page.values()[position].getTitleId());
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  /**
   * Listening for back pressed and shows warning dialog
   */
  @Override
  public void onBackPressed() {
    showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.epayment_wizard_quit_label, DATA_DIALOG_REQUEST_CODE);
  }

  @Override
  public void onAmountChanged(long amount, boolean valid) {
    // Only a change in validity alters getCount, so the pager is refreshed only then; the model
    // still receives every amount, valid or not.
    if (adapter.amountValid != valid) {
      adapter.amountValid = valid;
      // Pager should be updated
      adapter.notifyDataSetChanged();
    }
    epayment.setAmount(new Amount(amount));
    // The confirm page exists only once it has been instantiated, and it receives only valid
    // amounts.
    if (adapter.getConfirmFragment() != null && valid) {
      adapter.getConfirmFragment().setAmount(new Amount(amount));
    }
  }


  @Override
  public void onChanged(LocalDate date, boolean validOrEmpty) {
    if (adapter.dateValid != validOrEmpty) {
      adapter.dateValid = validOrEmpty;
      // Pager should be updated
      adapter.notifyDataSetChanged();
    }
    // A date equal to today is stored as null, and any other date is stored as given. For example,
    // picking today's date leaves paymentDate null.
    epayment.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    if (adapter.getConfirmFragment() != null && validOrEmpty) {
      adapter.getConfirmFragment().setDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }
  }

  /**
   * Receipt info dialog was clicked and confirmed by the user
   *
   * @param selected user selection
   */
  @Override
  public void onReceiptSelected(final Receipt selected) {
    // Stored so that a receipt page created later starts with this choice. The confirm page is
    // updated only if it already exists, and the creditor resource always receives the choice.
    receipt = selected;
    if (adapter.getConfirmFragment() != null) {
      adapter.getConfirmFragment().setReceipt(selected);
      adapter.notifyDataSetChanged();
    }
    epayment.getCreditorResource().setReceiptChoice(selected);
  }


  @Override
  public void questionOk(int requestCode) {
    if (DATA_DIALOG_REQUEST_CODE == requestCode) {
      finish();
    } else {
      super.questionOk(requestCode);
    }
  }

  @Override
  public void questionCancelled(int requestCode) {

  }

  @Override
  protected boolean isServiceAvailable(ServiceConfiguration config) {
    return config.isEpayment();
  }

  @Override
  protected boolean isSecure() {
    return true;
  }

  @Override
  public void onEditDoneOrNext() {
    // Despite its name, this moves one page back. onEditNext moves one page forward.
    getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
  }

  @Override
  public void onEditNext() {
    getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
  }

  @Override
  public boolean isLastPage(final Fragment fragment) {
    return adapter.isLastPage(fragment);
  }

  @Override
  public boolean isFirstPage(final Fragment fragment) {
    // Identity check against the fragment registered at position 0, which is the amount page.
    return adapter.getRegisteredFragment(0) == fragment;
  }

  @Override
  protected boolean showActionbarUp() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.epayment_edit_menu_no, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass result is ignored; only the view-invoice item is reported as handled.
    super.onOptionsItemSelected(item);
    if (item.getItemId() == R.id.action_view_invoice) {
      // The progress dialog stays open until the worker calls done().
      showProgressDialog(R.string.epayment_welcome_downloadAndOpenPDF_label);
      mInvoiceWorker.openInvoice(epayment, epayment.getLabel());
      return true;
    }
    return false;
  }

  @Override
  public void done() {
    cancelProgressDialog();
  }

  private class QuickEpaymentPagerAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> implements LinePageCounter {
    /**
     * Date starts valid; amount validity is set in the constructor from the invoice amount.
     */
    private boolean dateValid = true;
    private boolean amountValid = false;

    @Override
    public int getLinePageCount() {
      // The indicator always shows four lines, even when getCount exposes fewer pages.
      return 4;
    }

    public QuickEpaymentPagerAdapter(FragmentManager fm) {
      super(fm);
      Amount epaymentAmount = epayment.getAmount();
      // The amount is valid only if it is present, above zero and accepted by the session handler.
      // For example, an invoice amount of 0 gives false, so getCount is 2.
      amountValid = epaymentAmount != null && epaymentAmount.getValue() > 0L
          && AbstractService.getSessionHandler().validateAmount(epaymentAmount.getValue());
    }

    @Override
    public Fragment getItem(int position) {
      if (position == Page.AMOUNT_MIN.ordinal()) {
        return QuickEpaymentAmountMinimum.newInstance((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT), epayment);
      } else if (position == Page.DATE.ordinal()) {
        return QuickEpaymentDate.newInstance(epayment);
      } else if (position == Page.RECEIPT.ordinal()) {
        return QuickEpaymentReceipt.newInstance(receipt);
      } else if (position == Page.CONFIRM.ordinal()) {
        return QuickEpaymentConfirm.newInstance((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT), epayment);
      }
      throw new IllegalStateException(String.format("Position %d is not supported", position));
    }

    @Override
    public int getCount() {
      // Amount invalid gives 2 pages (amount, date). Amount valid but date invalid gives 3 (adds
      // receipt). Both valid gives 4 (adds confirm).
      return 1 + (amountValid ? 1 : 0) + 1 + (amountValid && dateValid ? 1 : 0);
    }

    QuickEpaymentConfirm getConfirmFragment() {
      // Position 3 is the confirm page. This returns null while that page is not registered.
      return (QuickEpaymentConfirm) getRegisteredFragment(3);
    }

    public boolean isLastPage(final Fragment fragment) {
      return fragment instanceof QuickEpaymentConfirm;
    }
  }
}
