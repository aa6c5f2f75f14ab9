/*
 * Opens e-payment details with the SE menu layout, building each details page as an
 * SEEPaymentDetailsFragment. The launcher intent gets the account and payments through the shared
 * addExtras helper.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public class SEEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {
  static Intent getLauncherIntent(final Context context, String account, EPaymentViewModel[] epayments) {
    return addExtras(new Intent(context, SEEPaymentDetailsActivity.class), account, epayments);
  }

  @Override
  public int getEPaymentMenuLayout() {
    return R.menu.epayment_details_menu_se;
  }

  @Override
  AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(final EPaymentViewModel epayment) {
    return SEEPaymentDetailsFragment.newInstance(epayment);
  }

  @Override
  public void error(final NetworkError networkError, final EPaymentViewModel[] ePayment) {
  }
}
