/*
 * Amount page of the wizard: it starts from the payment's current amount, shows a remaining-amount
 * label, wires wizard-style navigation and accepts only positive amounts that the session handler
 * validates.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.wizard.NavigationButtonHandling;

public class QuickEpaymentAmount extends AbstractAmountFragment
{
   static QuickEpaymentAmount newInstance(Account account, PaymentCard payment)
   {
      QuickEpaymentAmount result = new QuickEpaymentAmount();
      // getAmount() is dereferenced, so the payment must already carry an amount.
      result.setArguments(newArguments(account, payment.getAmount().getValue()));
      return result;
   }

   @Override
   public void onCreateView(Bundle savedInstanceState)
   {
      TextView statusText = (TextView) getView().findViewById(R.id.statusText);
      statusText.setText(R.string.epayment_wizard_remainingAmount_label);
   }

   @Override
   protected void initializeNavigation()
   {
      NavigationButtonHandling.newWizardStyle(getView(), this, getNavigationListener());
   }

   @Override
   public boolean isValid()
   {
      // This is the same test the activity's adapter uses for the starting amount, which keeps the
      // two in step.
      return getNumericAmount() > 0 && AbstractService.getSessionHandler().validateAmount(getNumericAmount());
   }

   /**
    * This page has no extra views to update when the amount changes.
    */
   @Override
   public void changed()
   {

   }
}
