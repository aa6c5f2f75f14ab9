/*
 * Date page of the wizard: newInstance seeds the base date fragment with the payment's date, or
 * with today when none is set, which matches the activity storing today as null.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

import org.joda.time.LocalDate;

public class QuickEpaymentDate extends AbstractDateFragment
{
   static QuickEpaymentDate newInstance(PaymentCard epayment)
   {
      QuickEpaymentDate result = new QuickEpaymentDate();
      LocalDate paymentDate = epayment.getPaymentDate() == null ? new LocalDate() : epayment.getPaymentDate();
      result.setArguments(newArguments(paymentDate.toDate(), true));
      return result;
   }

   /**
    * This page adds nothing to the base date view.
    */
   @Override
   public void onCreateView(Bundle savedInstanceState)
   {

   }
}
