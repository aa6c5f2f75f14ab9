/*
 * Loads the list of creditor payment cards through TransferService and reports to the host through
 * Callback: first readiness, then the loaded array, then completion. A running flag stops a second
 * load from starting until the current request finishes.
 */
package dk.daldelia.android.payment.kid;

import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;

public class PaymentWorker extends AbstractWorker<PaymentWorker.Callback> {
    public interface Callback {
        void onWorkerReady();
        void creditorsLoaded(CreditorListPaymentCard[] array);
        void done();
    }

    public static PaymentWorker newInstance() {
        return new PaymentWorker();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tells the host that it can start calling loadCreditors once the activity exists.
        if (hasCallback()) {
            getCallback().onWorkerReady();
        }
    }

    public void loadCreditors() {
        // Calls made while a request is in flight are ignored; running() marks the start and
        // done() clears it.
        if (isRunning()) {
            return;
        }
        running();

        TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(this) {
            @Override
            public void success(final CreditorListPaymentCard[] data) {
                if (data != null && hasCallback() && data != null) {
                    getCallback().creditorsLoaded(data);
                }
            }

            @Override
            public void error(final NetworkError error, final CreditorListPaymentCard[] data) {
                if (hasCallback()) {
                    // A failed request still yields a callback, with an empty array, so the host
                    // handles success and failure the same way.
                    getCallback().creditorsLoaded(new CreditorListPaymentCard[0]);
                }
            }

            @Override
            public void done() {
                super.done();
                // Clears the running flag before notifying, so the host may start another load
                // from its done callback.
                stopped();
                if (hasCallback()) {
                    getCallback().done();
                }
            }
        });
    }
}
