/*
 * A receipt-choice step for the quick e-payment wizard. It packs the current receipt into its
 * arguments through newBundle and wires its buttons in wizard style to the navigation listener.
 */
package dk.daldelia.android.payment.epayment;

import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class QuickEpaymentReceipt extends PaymentReceiptFragment {
  public static QuickEpaymentReceipt newInstance(final Receipt receipt) {
    QuickEpaymentReceipt fragment = new QuickEpaymentReceipt();
    fragment.setArguments(newBundle(receipt));
    return fragment;
  }

  @Override
  protected void setNavigationButtonHandling(OnNavigationListener onNavigationListener) {
    // Wizard-style buttons call back into the listener, which the activity implements to move
    // between pages.
    NavigationButtonHandling.newWizardStyle(getView(), this, onNavigationListener);
  }
}
