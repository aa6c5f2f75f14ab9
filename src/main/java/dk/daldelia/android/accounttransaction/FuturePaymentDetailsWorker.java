/*
 * Loads the future payments of an account and hands them to its callback as an array. running()
 * marks it busy before the request, and done() clears that again. A null response and a network
 * error both deliver an empty array, after the base listener has handled the error. Results are
 * delivered only when a callback is attached, otherwise they are dropped.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.NetworkError;

/**
 * Worker that loads the future payments of an account and reports them to its callback.
 */
public class FuturePaymentDetailsWorker extends AbstractWorker<FuturePaymentDetailsWorker.Callback>
{
    interface Callback
    {
        void futurePaymentsLoaded(FuturePaymentListItem[] futurePaymentList);
    }

    void getFuturePayments(String accountId)
    {
        running();

        FuturePaymentService.getFuturePayments(
                new AbstractResponseListener<PendingTransfer>(FuturePaymentDetailsWorker.this)
                {
                    @Override
                    public void success(final PendingTransfer response)
                    {
                        final FuturePaymentListItem[] listItems = (response == null) ? new FuturePaymentListItem[0] : response.getPayments();
                        if (FuturePaymentDetailsWorker.this.hasCallback()) {
                            FuturePaymentDetailsWorker.this.getCallback().futurePaymentsLoaded(listItems);
                        }
                    }

                    @Override
                    public void error(NetworkError error, PendingTransfer transfer)
                    {
                        super.error(error, transfer);
                        if (FuturePaymentDetailsWorker.this.hasCallback()) {
                            FuturePaymentDetailsWorker.this.getCallback().futurePaymentsLoaded(new FuturePaymentListItem[0]);
                        }
                    }

                    @Override
                    public void done()
                    {
                        FuturePaymentDetailsWorker.this.stopped();
                    }
                }, accountId);
    }
}
