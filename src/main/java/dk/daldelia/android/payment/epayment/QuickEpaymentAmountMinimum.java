/*
 * Amount page that offers two preset amounts as radio buttons, the original claimed amount and a
 * minimum amount, next to the editable amount from the base class. A click sets the numeric amount
 * and records which button was pressed; changed() then brings the radio checks in line with the
 * current amount. The e-invoice model travels in the fragment arguments and is read in
 * onActivityCreated. mInitialized keeps changed() inactive until the views are bound. isValid also
 * rejects amounts below the minimum when a minimum exists.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;

public class QuickEpaymentAmountMinimum extends AbstractAmountFragment
{

   /**
    * Record the last button clicked, which settles a tie when the original and minimum amounts are
    * equal.
    */
   public static final int BUTTON_CLAIM = 0;
   public static final int BUTTON_MIN = 1;
   private static final String DATA_EPAYMENT = QuickEpaymentAmountMinimum.class.getName() + ".EPayment";

   private RadioGroup radioGroupAmountsView;

   private RadioButton radioOrigAmountView;
   private RadioButton radioMinAmountView;

   private EFakturaModel epayment;
   private int mButtonClicked = BUTTON_CLAIM;
   /**
    * changed() returns early until this is set, because epayment and the radio views are assigned
    * only in onActivityCreated.
    */
   private boolean mInitialized;

   static QuickEpaymentAmountMinimum newInstance(Account account, EFakturaModel epayment)
   {
      QuickEpaymentAmountMinimum result = new QuickEpaymentAmountMinimum();
      // The editor starts from the payment's current amount.
      Bundle newArguments = newArguments(account, epayment.getAmount().getValue());
      newArguments.putSerializable(DATA_EPAYMENT, epayment);
      result.setArguments(newArguments);
      return result;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.amount_min_layout, container, false);
   }

   @Override
   protected void initializeNavigation()
   {
      NavigationButtonHandling.newWizardStyle(getView(), this, getNavigationListener());
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      epayment = (EFakturaModel) getArguments().getSerializable(DATA_EPAYMENT);

      radioGroupAmountsView = (RadioGroup) findViewById(R.id.radioGroup_amounts);
      radioOrigAmountView = (RadioButton) findViewById(R.id.radioButton_orig_amount);
      radioMinAmountView = (RadioButton) findViewById(R.id.radioButton_min_amount);


      radioOrigAmountView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mButtonClicked = BUTTON_CLAIM;
            setNumericAmount(epayment.getOrigAmount().getValue());
            notifyDataSetChanged();
         }
      });

      radioMinAmountView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mButtonClicked = BUTTON_MIN;
            setNumericAmount(epayment.getMinimumAmount().getValue());
            notifyDataSetChanged();
         }
      });

      // Set before the call so that this first changed() run checks the right radio button.
      mInitialized = true;
      changed();
   }

   @Override
   public void onCreateView(Bundle savedInstanceState)
   {
      TextView statusText = (TextView) getView().findViewById(R.id.statusText);
      statusText.setText(R.string.epayment_wizard_remainingAmount_label);
   }

   @Override
   protected void changed()
   {
      if (!mInitialized)
      {
         return;
      }


      // Without a minimum the radio group is hidden and only free entry remains. Otherwise the
      // original amount is dereferenced, so it must be present.
      if (epayment.getMinimumAmount() == null)
      {
         radioGroupAmountsView.setVisibility(View.GONE);
         return;
      }

      // Example: original 500, minimum 500, last click BUTTON_MIN. The first test fails because
      // the amount equals the minimum, so the min button stays checked. With original 500, minimum
      // 200 and amount 350, neither amount matches, so the checks are cleared.
      if (getNumericAmount() == epayment.getOrigAmount().getValue() && (mButtonClicked == BUTTON_CLAIM || getNumericAmount() != epayment.getMinimumAmount().getValue()))
      {
         radioOrigAmountView.setChecked(true);
      }
      else if (getNumericAmount() == epayment.getMinimumAmount().getValue())
      {
         radioMinAmountView.setChecked(true);
      }
      else
      {
         radioGroupAmountsView.clearCheck();
      }
   }

   @Override
   public boolean isValid()
   {
      // Example: with a minimum of 200, an amount of 150 is rejected. With no epayment or no
      // minimum, only the positive and session-handler checks apply.
      return (epayment == null || epayment.getMinimumAmount() == null || getNumericAmount() >= epayment.getMinimumAmount().getValue()) && getNumericAmount() > 0 && AbstractService
         .getSessionHandler().validateAmount(getNumericAmount());
   }

}
