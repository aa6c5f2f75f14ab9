/*
 * DK variant of the details fragment: it pays by calling sign directly, and it loads the full
 * details by e-card number through EPaymentService, then applies them, works out payable and tells
 * the host.
 */
package dk.daldelia.android.payment.epayment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class DKEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {
  static DKEPaymentDetailsFragment newInstance(EPaymentViewModel epayment) {
    DKEPaymentDetailsFragment instance = new DKEPaymentDetailsFragment();
    instance.setArguments(newArguments(epayment));
    return instance;
  }

  @Override
  void pay() {
    sign();
  }

  @Override
  protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
    return new TaskProvider<Void, EPaymentViewModel>() {
      @Override
      public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> responseListener) {
        // The loader is keyed on the e-card number from the summary in the arguments.
        return EPaymentService.getEPaymentDetails(getEPayment().getEcardNumber(), responseListener);
      }

      @Override
      public void dataLoaded(EPaymentViewModel data) {
        //noinspection VisibleForTests
        if (data != null) {
          setDetails(data);
          // Here payable needs a non-null debtor resource instead of a debtor id, checks the
          // amount with isAmountValid so a null amount gives false, and does not require a
          // receipt.
          payable = details.getDebtorResource() != null
                  && !details.isAftaleGiro() //not aftalegiro
                  && isPaydateValid(details.getPaymentDate()) //payment date valid
                  && isAmountValid(details.getAmount()); //amount not 0
          // The host is told only after the details and payable are set.
          getCallback().epaymentLoaded(getEPayment());
        }
      }
    };
  }
}
