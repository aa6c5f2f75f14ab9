/*
 * Shows e-payment details using the DK fragment and the details menu; the launcher intent holds
 * the chosen e-payment id and the list, added through the base activity's addExtras.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * Activity for ECard details.
 */
public class DKEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

  static Intent getLauncherIntent(Context context, String epaymentID, EPaymentViewModel[] ePaymentListContainer) {
    Intent intent = new Intent(context, DKEPaymentDetailsActivity.class);
    return addExtras(intent, epaymentID, ePaymentListContainer);
  }

  @Override
  public int getEPaymentMenuLayout() {
    return R.menu.epayment_details_menu;
  }

  @Override
  public void error(NetworkError networkError, EPaymentViewModel[] epaymentViewModels) {

  }

  @Override
  AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel epayment) {
    return DKEPaymentDetailsFragment.newInstance(epayment);
  }

}
