/*
 * Details screen for e-payments that supplies its own menu and detail fragment to
 * AbstractEPaymentDetailsActivity. After an e-payment is updated, it refetches the list and
 * closes.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.CommonTaskWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public class NOEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {


    /**
     * addExtras puts the ecard number and the e-payment array into the launch intent for this
     * activity.
     */
    static Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epaymentList){
        return addExtras(new Intent(context,NOEPaymentDetailsActivity.class), ecardNumber, epaymentList);
    }

    @Override
    public int getEPaymentMenuLayout() {
        return R.menu.epayment_details_menu_no;
    }

    @Override
    AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel epayment) {
        return NOEPaymentDetailsFragment.newInstance(epayment);
    }

    @Override
    public void epaymentUpdated(EPaymentViewModel payment) {
        // The list fetch is handed to the shared worker, and finish() is called right after
        // without waiting for the result.
        commonTaskWorker
                .execute(new CommonTaskWorker.Executor<EFakturaModel[]>() {
                    @Override
                    public void execute(AbstractResponseListener<EFakturaModel[]> listener) {
                        EPaymentService.getEFakturaList(listener);
                    }
                });
        finish();
    }

    @Override
    public void error(NetworkError error, EPaymentViewModel[] epayments) {
    }
}
