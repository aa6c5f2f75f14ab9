/*
 * Shows details for one e-payment and fetches fuller details from EPaymentService by the payment's
 * ecard number. When the data arrives, it stores the result, decides whether the payment can be
 * paid, and notifies the callback. Paying here means signing directly.
 */
package dk.daldelia.android.payment.epayment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

/**
 * Regular details for SE customers
 */
public class SEEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {
  public static SEEPaymentDetailsFragment newInstance(EPaymentViewModel epayment) {
    SEEPaymentDetailsFragment fragment = new SEEPaymentDetailsFragment();

    fragment.setArguments(newArguments(epayment));
    return fragment;
  }

  /**
   * Builds the same fragment from an EPayment plus an edit mode instead of a view model.
   */
  public static AbstractEPaymentDetailsFragment newInstance(EPayment _epayment, EditMode editMode) {
    AbstractEPaymentDetailsFragment fragment = new SEEPaymentDetailsFragment();
    fragment.setArguments(newArguments(_epayment, editMode));
    return fragment;
  }

  @Override
  void pay() {
    // Paying skips any extra step and goes straight to signing.
    sign();
  }

  @Override
  protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
    return new TaskProvider<Void, EPaymentViewModel>() {
      @Override
      public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> listener) {
        return EPaymentService.getEPaymentDetails(getEPayment().getEcardNumber(), listener);
      }

      @Override
      public void dataLoaded(final EPaymentViewModel model) {
        // A null result leaves details and payable unchanged and does not notify the callback.
        if (model != null) {
          setDetails(model);
          // The payment can be paid only if it has a debtor resource, is not an aftale giro, and
          // has a valid pay date and amount.
          payable = details.getDebtorResource() != null && !details.isAftaleGiro() &&
            isPaydateValid(details.getPaymentDate()) && isAmountValid(details.getAmount());
          getCallback().epaymentLoaded(getEPayment());
        }
      }
    };
  }
}
