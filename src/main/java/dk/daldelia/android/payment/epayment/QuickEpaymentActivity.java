/*
 * Runs a four-page wizard for paying an e-invoice (amount, date, receipt choice, confirmation) in
 * a ViewPager with a line indicator. The e-invoice model read from the launch intent lives in the
 * activity, and the page callbacks update it; when the confirm page exists, they push the same
 * values to it as well. The inner adapter reveals pages in steps: its page count depends on
 * whether the amount and date are valid, so each change in validity calls notifyDataSetChanged. A
 * headless worker fragment, added once and found again by tag after recreation, opens the invoice
 * PDF and reports back through done(). Pressing back asks for confirmation before the activity
 * finishes.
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

public class QuickEpaymentActivity extends AbstractTaskActivity
   implements AbstractDateFragment.OnDateChangedListener, AbstractAmountFragment.OnAmountChangedListener, GenericDialog.Callback, OnNavigationListener,
              EPaymentInvoiceWorker.Callback, PaymentReceiptFragment.Callback
{
   /**
    * Tells the quit-wizard confirmation apart from other dialogs in questionOk; any other request
    * code is passed on to the superclass.
    */
   private static final int DATA_DIALOG_REQUEST_CODE = 456;
   private static final String TAG_WORKER = QuickEpaymentActivity.class.getName() + ".Worker";
   private static final String DATA_FROM_ACCOUNT = QuickEpaymentActivity.class.getName() + ".FromAccount";
   private static final String DATA_EPAYMENT = QuickEpaymentActivity.class.getName() + ".EPayment";

   /**
    * Created on first start and looked up by TAG_WORKER after recreation, so the same instance
    * carries on its work.
    */
   private EPaymentInvoiceWorker mInvoiceWorker;
   private EFakturaModel epayment;
   /**
    * Reset to Receipt.NONE in every onCreate and replaced in onReceiptSelected; the adapter uses
    * it to seed the receipt page.
    */
   private Receipt receipt;
   private QuickEpaymentPagerAdapter adapter;

   /**
    * The order of the constants is the pager order: position equals ordinal(), so AMOUNT=0,
    * DATE=1, RECEIPT=2, CONFIRM=3. Each titleId is shown as the action bar subtitle.
    */
   enum Page
   {
      AMOUNT(R.string.epayment_amount_label),
      DATE(R.string.epayment_date_label),
      RECEIPT(R.string.payment_receipt_title),
      CONFIRM(R.string.epayment_wizard_confirmPayment_title);

      private int titleId;

      Page(int aTitleId)
      {
         titleId = aTitleId;
      }

      int getTitleId()
      {
         return titleId;
      }
   }

   /**
    * onCreate reads both extras back and dereferences the e-invoice without a null check, so the
    * caller must pass a non-null epayment.
    */
   public static Intent getLauncherIntent(Context aContext, Account fromAccount, EFakturaModel epayment)
   {
      Intent result = new Intent(aContext, QuickEpaymentActivity.class);
      result.putExtra(DATA_FROM_ACCOUNT, fromAccount);
      result.putExtra(DATA_EPAYMENT, epayment);
      return result;
   }

   @Override
   protected PagerType getPagerType()
   {
      return PagerType.LineIndicator;
   }

   @Override
   protected int getTitleId()
   {
      return R.string.epayment_title;
   }

   @Override
   protected boolean isSecure()
   {
      return true;
   }

   @Override
   protected boolean showActionbarUp()
   {
      return true;
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      epayment = (EFakturaModel) getIntent().getSerializableExtra(DATA_EPAYMENT);
      receipt = Receipt.NONE;
      Account fromAccount = (Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT);
      // Runs on every onCreate, including after recreation, because epayment is read again from
      // the intent each time.
      epayment.setDebtorResource(PaymentResourceAccount.create(fromAccount));

      // The worker is added only on first creation; after recreation the fragment manager restores
      // it, and adding it again would create a second one.
      if (savedInstanceState == null)
      {
         final FragmentManager supportFragmentManager = getSupportFragmentManager();
         supportFragmentManager.beginTransaction().add(mInvoiceWorker = EPaymentInvoiceWorker.newInstance(), TAG_WORKER).commit();
      }
      else
      {
         mInvoiceWorker = (EPaymentInvoiceWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
      }

      final ViewPager viewPager = getViewPager();
      // The pager opens on AMOUNT and no page-change event fires for it, so the subtitle is set by
      // hand here.
      getSupportActionBar().setSubtitle(Page.AMOUNT.getTitleId());
      viewPager.setAdapter(adapter = new QuickEpaymentPagerAdapter(getSupportFragmentManager()));
      getLinePageIndicator().setViewPager(viewPager);
      getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageSelected(int position)
         {
            // Maps a pager position straight to a Page by ordinal; this works because getItem uses
            // the same mapping.
            getSupportActionBar().setSubtitle(Page.values()[position].getTitleId());
         }

         @Override
         public void onPageScrollStateChanged(int state)
         {

         }

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
         {

         }
      });
   }

   @Override
   public void onBackPressed()
   {
      // Back never finishes the activity directly; questionOk does that once the user confirms
      // with DATA_DIALOG_REQUEST_CODE.
      showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.epayment_wizard_quit_label, DATA_DIALOG_REQUEST_CODE);
   }

   @Override
   public void questionOk(int requestCode)
   {
      if (DATA_DIALOG_REQUEST_CODE == requestCode)
      {
         finish();
      }
      else
      {
         super.questionOk(requestCode);
      }
   }

   @Override
   public void questionCancelled(int requestCode)
   {

   }

   @Override
   public void onEditDoneOrNext()
   {
      getViewPager().setCurrentItem(getViewPager().getCurrentItem() - 1);
   }

   @Override
   public void onAmountChanged(long amount, boolean valid)
   {
      // notifyDataSetChanged is called only when validity flips, because getCount depends on
      // amountValid. For example, with dateValid true, a flip from false to true raises the count
      // from 2 to 4.
      if (adapter.amountValid != valid)
      {
         adapter.amountValid = valid;
         adapter.notifyDataSetChanged();
      }

      // The model stores every amount, even an invalid one; the confirm page receives only valid
      // amounts.
      epayment.setAmount(new Amount(amount));
      if (adapter.getConfirmFragment() != null && valid)
      {
         adapter.getConfirmFragment().setAmount(new Amount(amount));
      }
   }

   @Override
   public void onChanged(LocalDate date, boolean valid)
   {
      if (adapter.dateValid != valid)
      {
         adapter.dateValid = valid;
         adapter.notifyDataSetChanged();
      }

      // Today's date is stored as null, and QuickEpaymentDate turns a null date back into today.
      // Any other date is kept as it is.
      epayment.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
      if (adapter.getConfirmFragment() != null && valid)
      {
         adapter.getConfirmFragment().setDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
      }
   }

   @Override
   public void onEditNext()
   {
      getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
   }

   @Override
   public boolean isLastPage(Fragment fragment)
   {
      return adapter.isLastPage(fragment);
   }

   @Override
   public boolean isFirstPage(Fragment fragment)
   {
      // Compares by identity with the fragment registered at position 0.
      return adapter.getRegisteredFragment(Page.AMOUNT.ordinal()) == fragment;
   }

   @Override
   protected boolean isServiceAvailable(ServiceConfiguration aSessionConfig)
   {
      // The wizard is available only when the session configuration enables e-payment.
      return aSessionConfig.isEpayment();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.epayment_edit_menu_no, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The superclass result is ignored; only the view-invoice item is reported as handled.
      super.onOptionsItemSelected(item);
      if (item.getItemId() == R.id.action_view_invoice)
      {
         // The progress dialog is closed in done(), the worker's callback.
         showProgressDialog(R.string.epayment_welcome_downloadAndOpenPDF_label);
         mInvoiceWorker.openInvoice(epayment, epayment.getLabel());
         return true;
      }
      return false;
   }

   @Override
   public void done()
   {
      cancelProgressDialog();
   }

   @Override
   public void onReceiptSelected(Receipt aReceipt)
   {
      // The choice is kept for the receipt page, pushed to the confirm page if one exists, and
      // always written to the creditor resource.
      receipt = aReceipt;
      if (adapter.getConfirmFragment() != null)
      {
         adapter.getConfirmFragment().setReceipt(receipt);
         adapter.notifyDataSetChanged();
      }
      epayment.getCreditorResource().setReceiptChoice(receipt);
   }

   /**
    * getItem builds a new fragment for each request, reading the from-account from the intent
    * again. getLinePageCount always returns 4, so the indicator shows the full length of the
    * wizard even while getCount is smaller.
    */
   private class QuickEpaymentPagerAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> implements LinePageCounter
   {
      /**
       * dateValid starts true because the date page opens on a stored date or today. amountValid
       * is computed in the constructor.
       */
      private boolean dateValid = true;
      private boolean amountValid = false;

      public QuickEpaymentPagerAdapter(FragmentManager supportFragmentManager)
      {
         super(supportFragmentManager);
         Amount initialAmount = epayment.getAmount();
         // The starting amount counts as valid only if it is non-null, positive and accepted by
         // the session handler. This is the same rule as QuickEpaymentAmount.isValid.
         amountValid = initialAmount != null && initialAmount.getValue() > 0 && AbstractService.getSessionHandler().validateAmount(initialAmount.getValue());
      }

      @Override
      public Fragment getItem(int position)
      {
         if (position == Page.AMOUNT.ordinal())
         {
            return QuickEpaymentAmount.newInstance((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT), epayment);
         }
         if (position == Page.DATE.ordinal())
         {
            return QuickEpaymentDate.newInstance(epayment);
         }
         if (position == Page.RECEIPT.ordinal())
         {
            return QuickEpaymentReceipt.newInstance(receipt);
         }
         if (position == Page.CONFIRM.ordinal())
         {
            return QuickEpaymentConfirm.newInstance((Account) getIntent().getSerializableExtra(DATA_FROM_ACCOUNT), epayment);
         }
         // Any position outside 0..3 throws.
         throw new IllegalStateException(String.format("Position %d is not supported", position));
      }

      @Override
      public int getCount()
      {
         // getCount only cuts off the tail, because positions are not remapped. With amountValid
         // false the count is 0+1+0+1=2 (AMOUNT, DATE). With amount valid and date invalid it is 3
         // (adds RECEIPT). With both valid it is 4 (adds CONFIRM).
         int result = 0;
         result += amountValid ? 1 : 0;
         result += 1;
         result += amountValid && dateValid ? 1 : 0;
         result += 1;
         return result;
      }

      /**
       * Returns null when no confirm fragment is registered, so every caller checks for null
       * first.
       */
      QuickEpaymentConfirm getConfirmFragment()
      {
         return (QuickEpaymentConfirm) getRegisteredFragment(Page.CONFIRM.ordinal());
      }

      public boolean isLastPage(Fragment fragment)
      {
         // Decided by type, not by position.
         return fragment instanceof QuickEpaymentConfirm;
      }

      @Override
      public int getLinePageCount()
      {
         return Page.values().length;
      }
   }
}
