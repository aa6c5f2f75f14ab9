package dk.daldelia.android.payment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.payment.epayment.DefaultEPaymentEditDetailsActivity;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.giro.GiroActivity;

/**
 * Host configuration read by the payment screens: the giro and e-payment states, the e-payment
 * edit page order and the quick e-faktura intent.
 */
public interface PaymentConfiguration {

    GiroActivity.State getGiroState();

    EPaymentActivity.State getEPaymentState();

    DefaultEPaymentEditDetailsActivity.State getPaymentEditDetailState();

    Intent getQuickEpaymentIntent(Context context, Account account, EFakturaModel eFakturaModel);
}
