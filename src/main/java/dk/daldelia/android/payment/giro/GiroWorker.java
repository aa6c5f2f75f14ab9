/*
 * Runs the background step that loads the creditor payment card list for the giro flow and reports
 * to a CallBack. giroWorkerReady is sent once, on the first start that has a callback.
 * loadCreditors is skipped while a load is running. Each load reports success through
 * creditorsLoaded and always ends with stopped() and onCreditorsDone.
 */
package dk.daldelia.android.payment.giro;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;

public class GiroWorker extends AbstractWorker<GiroWorker.CallBack> {

  private boolean started = false;

  public interface CallBack {

    void giroWorkerReady();

    void creditorsLoaded(CreditorListPaymentCard[] value);

    void onCreditorsDone();
  }

  @Override
  protected void start() {
    super.start();

    // If no callback is present at start, the ready signal waits for a later start that has one;
    // started keeps it from firing twice.
    if (hasCallback() && !started) {
      getCallback().giroWorkerReady();
      started = true;
    }


  }


  public void loadCreditors(CreditorPaymentType creditorType) {
    // A second call during a load does nothing, so only one request is in flight at a time.
    if (isRunning()) {
      return;
    }

    running();

    TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(this) {
      @Override
      public void success(CreditorListPaymentCard[] value) {
        if (GiroWorker.this.hasCallback()) {
          GiroWorker.this.getCallback().creditorsLoaded(value);
        }
      }

      @Override
      public void done() {
        // Marks the worker stopped before notifying, so a new loadCreditors call from
        // onCreditorsDone is not ignored.
        super.done();
        GiroWorker.this.stopped();
        if (GiroWorker.this.hasCallback()) {
          GiroWorker.this.getCallback().onCreditorsDone();
        }
      }
    });
  }
}
