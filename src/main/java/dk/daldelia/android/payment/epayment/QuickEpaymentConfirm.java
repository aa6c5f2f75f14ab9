/*
 * Last wizard page: it shows the from-account, recipient, invoice number, date, amount and receipt
 * choice, and pays the invoice from its options menu. Its epayment reference comes from the
 * arguments or, after recreation, from saved state. The activity's setters update the model and
 * refresh the matching view when one exists. Paying calls EPaymentService.payEFaktura and marks
 * the task as running, which blocks page swipes and shows a menu progress indicator. On success
 * the activity finishes; done() stops the task.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;

import org.joda.time.LocalDate;

public class QuickEpaymentConfirm extends AbstractTaskFragment
{
   /**
    * These keys are the same strings the activity uses for its intent extras.
    */
   private static final String DATA_FROM_ACCOUNT = QuickEpaymentActivity.class.getName() + ".FromAccount";
   private static final String DATA_EPAYMENT = QuickEpaymentActivity.class.getName() + ".EPayment";

   /**
    * Assigned in onActivityCreated and saved in onSaveInstanceState, so changes made through the
    * setters survive recreation.
    */
   private EFakturaModel epayment;

   static QuickEpaymentConfirm newInstance(Account fromAccount, EFakturaModel epayment)
   {
      QuickEpaymentConfirm result = new QuickEpaymentConfirm();
      Bundle data = new Bundle();
      data.putSerializable(DATA_FROM_ACCOUNT, fromAccount);
      data.putSerializable(DATA_EPAYMENT, epayment);
      result.setArguments(data);
      return result;
   }

   /**
    * The model is updated first. The view update is skipped while no view exists, and
    * onActivityCreated re-applies the value later.
    */
   void setAmount(Amount amount)
   {
      epayment.setAmount(amount);
      if (getView() == null)
      {
         return;
      }
      TextView amountView = (TextView) getView().findViewById(R.id.amount);
      if (amountView != null)
      {
         amountView.setText(getResources().getString(R.string.app_amount_label_android, getBankConfiguration().formatAmount(amount, false)));
      }
   }

   void setDate(LocalDate date)
   {
      epayment.setPaymentDate(date);
      if (getView() == null)
      {
         return;
      }
      TextView paymentdate = (TextView) getView().findViewById(R.id.paymentdate);
      if (paymentdate != null)
      {
         // A null date, which means today in the activity, clears the text.
         paymentdate.setText(date != null ? getBankConfiguration().formatDate(date) : null);
      }
   }

   void setReceipt(Receipt receipt)
   {
      epayment.getCreditorResource().setReceiptChoice(receipt);
      if (getView() == null)
      {
         return;
      }
      TextView paymentReceipt = (TextView) getView().findViewById(R.id.paymentreceipt);
      if (paymentReceipt != null)
      {
         // The receipt must be non-null here, since its text id is read.
         paymentReceipt.setText(getResources().getString(receipt.getTextId()));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Without this, onCreateOptionsMenu is not called and the pay action never appears.
      setHasOptionsMenu(true);
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.quickepayment_confirm, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      Account fromAccount = (Account) getArguments().getSerializable(DATA_FROM_ACCOUNT);
      // Saved state wins over the arguments, so the latest setter values survive recreation.
      epayment = (EFakturaModel) (savedInstanceState == null ? getArguments() : savedInstanceState).getSerializable(DATA_EPAYMENT);

      if (getView() != null)
      {
         if (fromAccount != null)
         {
            ((TextView) getView().findViewById(R.id.fromAccount)).setText(fromAccount.getOwnName());
            if (fromAccount.getId() != null)
            {
               ((TextView) getView().findViewById(R.id.FromAccountNo)).setText(getBankConfiguration().getAccountIdFormatter().formatAccount(fromAccount.getId()));
            }
         }
         ((TextView) getView().findViewById(R.id.toRecipient)).setText(epayment.getLabel());
         ((TextView) getView().findViewById(R.id.ecardNumber)).setText(String.valueOf(epayment.getInvoiceNumber()));
      }

      // Re-applies the stored values through the setters so the views show the current model.
      if (epayment != null)
      {
         setDate(epayment.getPaymentDate());
         setAmount(epayment.getAmount());
         setReceipt(epayment.getCreditorResource().getReceiptChoice());
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.quick_confirm_menu, menu);

      // If a payment is still running when the menu is rebuilt, the progress indicator returns to
      // the pay item.
      if (isRunning())
      {
         showMenuProgressIndicator(R.id.action_pay);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.action_pay)
      {
         payEPayment();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      outState.putSerializable(DATA_EPAYMENT, epayment);
   }

   @Override
   protected void running()
   {
      super.running();
      // Locks pager swiping while payment runs so the user stays on this page; stopped() unlocks
      // it.
      getTaskActivity().getViewPager().setScrollable(false);
   }

   @Override
   protected void stopped()
   {
      super.stopped();
      hideMenuProgressIndicator();
      getTaskActivity().getViewPager().setScrollable(true);
   }

   private void payEPayment()
   {
      // Guards against a second payment from repeated taps.
      if (isRunning())
      {
         return;
      }

      running();
      showMenuProgressIndicator(R.id.action_pay);

      EPaymentService.payEFaktura(new AbstractTransactionResponseListener(this)
      {
         @Override
         public void success(StatusMessage message)
         {
            showSuccessMessage(message);
            // A successful payment closes the whole wizard.
            QuickEpaymentConfirm.this.getActivity().finish();
         }

         @Override
         public void done()
         {
            // stopped() clears the running state, the menu indicator and the swipe lock.
            QuickEpaymentConfirm.this.stopped();
         }

         private void showSuccessMessage(StatusMessage aMessage)
         {
            // Only toast when the server sent no status text of its own
            if (aMessage == null || TextUtils.isEmpty(aMessage.getStatusMsg()))
            {
               // Uses the application context so the toast can outlive the activity that is
               // finishing.
               DefaultToast.createText(QuickEpaymentConfirm.this.getMobilbankApplication().getApplicationContext(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
            }
         }
      }, epayment);
   }
}
