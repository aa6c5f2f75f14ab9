/*
 * Shows and edits the details of one e-invoice payment in a fragment, and lets the user pay it,
 * delete it or open it in a web view. Each action hands the current details, taken as an
 * EFakturaModel, to a static EPaymentService call with an anonymous listener. That listener
 * reports the outcome to the hosting callback as epaymentUpdated or epaymentUpdatingFailed. The
 * payable flag is worked out in two places, when details are pushed in and when they finish
 * loading, and the callback is told after each.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class NOEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {

    /**
     * Bundle key for the selected receipt; the class name prefix keeps it apart from other keys in
     * the same saved-state bundle.
     */
    private final static String DATA_RECEIPT = NOEPaymentDetailsFragment.class.getName() + ".Receipt";

    private TextView messageView;
    private TextView receiptView;
    private Receipt receipt;

    static AbstractEPaymentDetailsFragment newInstance(EPaymentViewModel details) {
        AbstractEPaymentDetailsFragment f = new NOEPaymentDetailsFragment();
        f.setArguments(newArguments(details));
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each editable view carries as its tag the Page value it belongs to, message here and
        // receipt below.
        messageView = getEditText(R.id.message);
        messageView.setTag(DefaultEPaymentEditDetailsActivity.Page.MESSAGE);

        receiptView = getEditText(R.id.payment_receipt);
        receiptView.setTag(DefaultEPaymentEditDetailsActivity.Page.RECEIPT);

        // Starts as NONE on a fresh start; after recreation it is read back from the name written
        // in onSaveInstanceState, so the key is always present there.
        receipt = Receipt.NONE;
        if (savedInstanceState != null)
            receipt = Receipt.valueOf(savedInstanceState.getString(DATA_RECEIPT));

        // The views and receipt are assigned before the super call, so anything that call runs
        // already finds them set.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as the enum name, which Receipt.valueOf turns back into the constant in
        // onActivityCreated.
        outState.putString(DATA_RECEIPT, receipt.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epayment_details_fragment_no, container, false);
    }

    @Override
    protected void updateView() {
        super.updateView();

        // The receipt is optional; with none chosen, the receipt view keeps whatever text it
        // already had.
        if (details.getReceipt() != null)
            receiptView.setText(getString(details.getReceipt().getTextId()));

        messageView.setText(details.getCreditorResource().getMessage());
    }

    @Override
    protected void setDetails(EPaymentViewModel details) {
        super.setDetails(details);

        // Each of the two views gets its own listener instance instead of sharing one.
        AbstractEPaymentDetailsFragment.EditOnClickListener l = new AbstractEPaymentDetailsFragment.EditOnClickListener();
        attachListener(R.id.payment_receipt, l);
        l = new AbstractEPaymentDetailsFragment.EditOnClickListener();
        attachListener(R.id.message, l);
    }

    /**
     * Returns null when there are no details or they are not an EFakturaModel, so callers must
     * handle null.
     */
    private EFakturaModel getEFakturaModelDetails() {
        EPaymentViewModel d = getDetails();
        if (d == null || !(d instanceof EFakturaModel))
            return null;
        return (EFakturaModel) d;
    }

    @Override
    void pay() {

        final EFakturaModel eFakturaModel = getEFakturaModelDetails();
        // If the details are not an e-invoice, only a warning is logged, and the controls and
        // progress indicator are left untouched.
        if(eFakturaModel == null){
            Log.w("NOEPaymentDetailsFragment", "eFakturaModel object not valid");
            return;
        }

        // Controls are locked and the pay action shows progress before the request starts; only
        // the error path unlocks them again.
        disableControls();
        showMenuProgressIndicator(R.id.action_pay);
        // Copies the chosen receipt into the creditor resource, so the choice travels inside the
        // model that is sent.
        eFakturaModel.getCreditorResource().setReceiptChoice(eFakturaModel.getReceipt());

        EPaymentService.payEFaktura(new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage t) {
                // On success the controls stay disabled; the toast and epaymentUpdated are all
                // that happen.
                DefaultToast.createText(NOEPaymentDetailsFragment.this.getActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
                NOEPaymentDetailsFragment.this.getCallback().epaymentUpdated(NOEPaymentDetailsFragment.this.getEPayment());
            }

            @Override
            public void error(NetworkError networkError, StatusMessage statusMessage) {
                // The base error handling runs first, then the controls are re-enabled so the user
                // can retry.
                super.error(networkError, statusMessage);
                NOEPaymentDetailsFragment.this.enableControls();
                NOEPaymentDetailsFragment.this.getCallback().epaymentUpdatingFailed(NOEPaymentDetailsFragment.this.getEPayment());
            }
        }, eFakturaModel);
    }

    @Override
    public void setEPaymentDetails(EPaymentViewModel details) {
        setDetails(details);

        // The checks short-circuit from left to right, so the session's validateAmount runs only
        // when all earlier checks pass. For example, a debtor resource with an empty id gives
        // false at once.
        payable = details.getDebtorResource() != null && !TextUtils.isEmpty(details.getDebtorResource().getId()) &&
                isPaydateValid(details.getPaymentDate()) &&
                !details.isAftaleGiro() &&
                isAmountValid(details.getAmount()) &&
                AbstractService.getSessionHandler().validateAmount(details.getAmount());

        // The callback is told on every call, whether or not the payment is payable.
        getCallback().epaymentPayable(getEPayment());
    }

    @Override
    void deleteEPayment() {
        // The model may be null here, because getEFakturaModelDetails is passed straight through.
        EPaymentService.deleteEFaktura(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage t) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                // With touch exploration on, confirm the deletion in a dialog before leaving the screen
                if (accessibilityManager.isTouchExplorationEnabled()) {
                    // The dialog cannot be cancelled, so epaymentUpdated fires only when OK is
                    // pressed.
                    AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(getContext());
                    alertDialog_builder.setMessage(NOEPaymentDetailsFragment.this.getString(R.string.epayment_delete_success_label) + ".")
                            .setCancelable(false)
                            .setPositiveButton(getContext().getResources().getString(R.string.app_ok_action), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NOEPaymentDetailsFragment.this.callback.epaymentUpdated(NOEPaymentDetailsFragment.this.getEPayment());
                                }
                            });

                    AlertDialog alertDialog = alertDialog_builder.create();
                    alertDialog.show();
                } else {
                    NOEPaymentDetailsFragment.this.callback.epaymentUpdated(NOEPaymentDetailsFragment.this.getEPayment());
                }
            }

            @Override
            public void error(NetworkError networkError, StatusMessage statusMessage) {
                super.error(networkError, statusMessage);
                NOEPaymentDetailsFragment.this.callback.epaymentUpdatingFailed(NOEPaymentDetailsFragment.this.getEPayment());
            }

            @Override
            public void done() {
                // Called after success or error alike, to end the fragment's busy state.
                NOEPaymentDetailsFragment.this.stopped();
            }
        }, getEFakturaModelDetails());
    }

    @Override
    void openEPaymentInvoice() {
        EPaymentService.getEFakturaUrl(new AbstractResponseListener<EFakturaUrl>(this) {
            @Override
            public void success(EFakturaUrl t) {

                // A null or empty URL shows a toast and opens nothing; the progress dialog is
                // closed on every path.
                if (t.getUrl() == null || TextUtils.isEmpty(t.getUrl())) {
                    NOEPaymentDetailsFragment.this.cancelProgressDialog();
                    DefaultToast.createText(NOEPaymentDetailsFragment.this.getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();
                    return;
                }

                NOEPaymentDetailsFragment.this.cancelProgressDialog();
                // Opens the invoice URL in WebViewActivity, titled with the details label.
                Intent webViewIntent = WebViewActivity.getLauncherIntent(NOEPaymentDetailsFragment.this.getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(t.getUrl(), NOEPaymentDetailsFragment.this.getDetails().getLabel(), null));
                NOEPaymentDetailsFragment.this.startActivity(webViewIntent);
            }

            @Override
            public void error(NetworkError networkError, EFakturaUrl eFakturaUrl) {
                super.error(networkError, eFakturaUrl);
                NOEPaymentDetailsFragment.this.cancelProgressDialog();
            }
        }, getEFakturaModelDetails());
    }

    @Override
    protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
        return new TaskProvider<Void, EPaymentViewModel>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> delegate) {
                // The background step does no network work; it only returns the payment the
                // fragment already holds, through AbstractAsync.
                return new AbstractAsync<Void, EPaymentViewModel>(delegate) {
                    @Override
                    protected EPaymentViewModel doInBackgroundImp(Void... args) throws Exception {
                        return NOEPaymentDetailsFragment.this.getEPayment();
                    }
                }.execute();
            }

            @Override
            public void dataLoaded(EPaymentViewModel details) {
                // A null result is ignored, and epaymentLoaded is not called.
                if (details != null) {
                    NOEPaymentDetailsFragment.this.setDetails(details);
                    // This check matches setEPaymentDetails: it requires a non-empty debtor id
                    // and calls the session's validateAmount.
                    NOEPaymentDetailsFragment.this.payable = NOEPaymentDetailsFragment.this.details.getDebtorResource() != null &&
                            !TextUtils.isEmpty(NOEPaymentDetailsFragment.this.details.getDebtorResource().getId()) &&
                            !NOEPaymentDetailsFragment.this.details.isAftaleGiro() &&
                            NOEPaymentDetailsFragment.this.isPaydateValid(NOEPaymentDetailsFragment.this.details.getPaymentDate()) &&
                            NOEPaymentDetailsFragment.this.isAmountValid(NOEPaymentDetailsFragment.this.details.getAmount()) &&
                            AbstractService.getSessionHandler().validateAmount(NOEPaymentDetailsFragment.this.details.getAmount());
                    NOEPaymentDetailsFragment.this.getCallback().epaymentLoaded(NOEPaymentDetailsFragment.this.getEPayment());
                }
            }
        };
    }
}
