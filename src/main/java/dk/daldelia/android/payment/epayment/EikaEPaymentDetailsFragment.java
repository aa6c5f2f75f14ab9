/*
 * Shows and pays one electronic invoice held in `details`: it inflates its own layout, binds the
 * amount, message and receipt fields, and offers two radio buttons that set the amount to the
 * original or the minimum amount. Each time details are set, redrawn or loaded, it recomputes the
 * inherited `payable` flag and reports it through the callback. Paying, deleting and opening the
 * invoice document each send the details, cast to `EFakturaModel`, to `EPaymentService`, and
 * report the outcome through the callback. The chosen receipt is saved and restored across
 * instance state.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class EikaEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {
    /**
     * Bundle key for the receipt enum's name; the class-name prefix keeps it apart from keys other
     * classes put in the same bundle.
     */
    private static final String DATA_RECEIPT = EikaEPaymentDetailsFragment.class.getName()+".Receipt";
    private TextView amountView;
    private TextView messageView;
    private TextView receiptView;
    private RadioButton radioMinAmountView;
    private RadioButton radioAmountView;
    private RadioGroup radioGroupAmountsView;
    /**
     * Records which amount radio was last pressed; only the two click listeners below set it, and
     * it starts as `BUTTON_CLAIM`.
     */
    private int mButtonClicked = BUTTON_CLAIM;
    public static final int BUTTON_CLAIM = 0;
    public static final int BUTTON_MIN = 1;

    private Receipt receipt;

    /**
     * Factory used instead of the constructor so the details travel as fragment arguments, built
     * by the parent's `newArguments`.
     */
    static AbstractEPaymentDetailsFragment newInstance(EPaymentViewModel details) {
        AbstractEPaymentDetailsFragment fragment = new EikaEPaymentDetailsFragment();
        fragment.setArguments(newArguments(details));
        return fragment;
    }

    public EikaEPaymentDetailsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each editable field is tagged with its matching
        // `DefaultEPaymentEditDetailsActivity.Page`, so the view itself identifies which page it
        // belongs to.
        amountView = getEditText(R.id.amount);
        amountView.setTag(DefaultEPaymentEditDetailsActivity.Page.AMOUNT_MIN);
        messageView = getEditText(R.id.message);
        messageView.setTag(DefaultEPaymentEditDetailsActivity.Page.MESSAGE);
        receiptView = getEditText(R.id.payment_receipt);
        receiptView.setTag(DefaultEPaymentEditDetailsActivity.Page.RECEIPT);
        // Defaults to `NONE` and is replaced only when saved state exists.
        receipt = Receipt.NONE;
        radioGroupAmountsView = (RadioGroup) findViewById(R.id.radioGroup_amounts);
        radioAmountView = (RadioButton) findViewById(R.id.radioButton_orig_amount);
        radioMinAmountView = (RadioButton) findViewById(R.id.radioButton_min_amount);

        if (savedInstanceState != null) {
            // The string is the enum name written by `onSaveInstanceState`; `valueOf` throws if
            // the name is absent or unknown.
            receipt = Receipt.valueOf(savedInstanceState.getString(DATA_RECEIPT));
        }

        radioAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_CLAIM;
                // Switches the payment to the original amount, then redraws, which also recomputes
                // `payable` and notifies the callback.
                details.setAmount(details.getOrigAmount());
                EikaEPaymentDetailsFragment.this.updateView();
            }
        });

        radioMinAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_MIN;
                // Same as the original-amount button, but uses the minimum amount.
                details.setAmount(details.getMinimumAmount());
                EikaEPaymentDetailsFragment.this.updateView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_RECEIPT, receipt.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epayment_details_fragment_eika, container, false);
    }

    @Override
    protected void updateView() {
        super.updateView();
        // `updateView` can run before `onActivityCreated` has bound the views, for example from
        // `setDetails`; returning here avoids touching null fields.
        if (receiptView == null) {
            return;
        }
        if (details.getReceipt() != null) {
            receiptView.setText(getString(details.getReceipt().getTextId()));
        }
        amountView.setText(getBankConfiguration().formatAmount(details.getAmount(), false));
        // With no minimum amount there is nothing to choose, so the radio group is hidden; this
        // method never makes it visible again.
        if(details.getMinimumAmount() == null) {
            radioGroupAmountsView.setVisibility(View.GONE);
        }

        // Checks the radio that matches the current amount, and the original amount wins a tie.
        // Example: original 500, minimum 500, amount 500 checks the original button. An amount of
        // 300 matches neither, so the selection is cleared.
        if(details.getAmount() != null && details.getOrigAmount() != null && details.getAmount().getValue() == details.getOrigAmount().getValue()) {
            radioAmountView.setChecked(true);
        }
        else if(details.getMinimumAmount() != null && details.getAmount() != null && details.getAmount().getValue() == details.getMinimumAmount().getValue()) {
            radioMinAmountView.setChecked(true);
        }
        else {
            radioGroupAmountsView.clearCheck();
        }
        messageView.setText(details.getCreditorResource().getMessage());

        // Short-circuit order matters here: a null debtor stops the chain before `getId()` is
        // called, and a null amount fails in `isAmountValid` before the session handler sees it.
        // An AftaleGiro payment is never payable here.
        payable = details.getDebtorResource() != null
                && !TextUtils.isEmpty(details.getDebtorResource().getId())
                && isPaydateValid(details.getPaymentDate())
                && !details.isAftaleGiro()
                && isAmountValid(details.getAmount())
                && AbstractService.getSessionHandler().validateAmount(details.getAmount());
        getCallback().epaymentPayable(getEPayment());

    }

    @Override
    protected boolean isAmountValid(Amount amount) {
        // An amount is valid when it is at or above the minimum, or at least zero when there is no
        // minimum. Example: minimum 200 and amount 150 gives false; no minimum and amount 0 gives
        // true; a null amount gives false.
        return amount != null && amount.getValue() >= (details.getMinimumAmount() != null ?
                details.getMinimumAmount().getValue() : 0);
    }

    @Override
    protected void setDetails(EPaymentViewModel details) {
        super.setDetails(details);
        // Each field gets its own listener instance instead of sharing one.
        EditOnClickListener editOnClickListener = new EditOnClickListener();
        attachListener(R.id.payment_receipt, editOnClickListener);
        editOnClickListener = new EditOnClickListener();
        attachListener(R.id.message, editOnClickListener);
    }

    /**
     * Returns null whenever the details are not an `EFakturaModel`; every service call below
     * passes this result.
     */
    private EFakturaModel getEFakturaModelDetails() {
        EPaymentViewModel epv = getDetails();
        if (epv != null && epv instanceof EFakturaModel) {
            return (EFakturaModel)epv;
        }
        return null;
    }

    @Override
    void pay() {
        final EFakturaModel eFakturaModel = getEFakturaModelDetails();

        // Without a usable model, paying stops after a log entry, before any controls are
        // disabled.
        if (eFakturaModel == null) {
            Log.w("NOEPaymentDetailsFragment", "eFakturaModel object not valid");
            return;
        }

        // Controls stay disabled while the request runs. Only the error path re-enables them; on
        // success the callback handles what comes next.
        disableControls();
        showMenuProgressIndicator(R.id.action_pay);

        // Copies the user's receipt choice into the creditor resource, so the request sent below
        // carries it.
        eFakturaModel.getCreditorResource().setReceiptChoice(eFakturaModel.getReceipt());

        EPaymentService.payEFaktura(new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage statusMessage) {
                DefaultToast.createText(getActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
                // Shows a confirmation and tells the callback the payment changed.
                getCallback().epaymentUpdated(getEPayment());
            }

            @Override
            public void error(NetworkError error, StatusMessage statusMessage) {
                super.error(error, statusMessage);
                enableControls();
                getCallback().epaymentUpdatingFailed(getEPayment());
            }

        }, eFakturaModel);
    }

    @Override
    public void setEPaymentDetails(EPaymentViewModel details) {
        setDetails(details);
        // Applies new details and then repeats the same payable rules as `updateView`, because
        // `updateView` skips them while the views are unbound.
        payable = details.getDebtorResource() != null
                && !TextUtils.isEmpty(details.getDebtorResource().getId())
                && isPaydateValid(details.getPaymentDate())
                && !details.isAftaleGiro()
                && isAmountValid(details.getAmount())
                && AbstractService.getSessionHandler().validateAmount(details.getAmount());
        getCallback().epaymentPayable(getEPayment());
    }

    @Override
    void deleteEPayment() {
        // Deletes the invoice; `done` runs `stopped()` after either outcome, and each outcome is
        // reported to the callback separately.
        EPaymentService.deleteEFaktura(new AbstractTransactionResponseListener(this) {

            @Override
            public void success(StatusMessage statusMessage) {
                callback.epaymentUpdated(getEPayment());
            }

            @Override
            public void error(NetworkError error, StatusMessage statusMessage) {
                super.error(error, statusMessage);
                callback.epaymentUpdatingFailed(getEPayment());
            }

            @Override
            public void done() {
                stopped();
            }
        }, getEFakturaModelDetails());

    }

    @Override
    void openEPaymentInvoice() {
        EPaymentService.getEFakturaUrl(new AbstractResponseListener<EFakturaUrl>(this) {
                       @Override
                       public void success(EFakturaUrl eFakturaUrl) {
                           String url = eFakturaUrl.getUrl();
                           // An empty or missing URL shows a message instead of opening a viewer.
                           // The progress dialog is cancelled on every outcome, including errors.
                           if (url == null || TextUtils.isEmpty(url)) {
                               cancelProgressDialog();
                               DefaultToast.createText(getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();
                               return;
                           }

                           cancelProgressDialog();

                           // Opens the invoice document in `WebViewActivity`, titled with the
                           // payment's label.
                           Intent intent = WebViewActivity.getLauncherIntent(getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(url, getDetails().getLabel(), null));
                           startActivity(intent);
                       }

                       @Override
                       public void error(NetworkError error, EFakturaUrl eFakturaUrl) {
                           super.error(error, eFakturaUrl);
                           cancelProgressDialog();
                       }
                   }, getEFakturaModelDetails());
    }

    @Override
    protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
        // Supplies the parent's loader: `loadData` runs `getEPayment()` on a background task, and
        // `dataLoaded` applies the result on completion.
        return new TaskProvider<Void, EPaymentViewModel>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> abstractResponseListener) {
                AbstractAsync<Void, EPaymentViewModel> asyncLoader =
                        new AbstractAsync<Void, EPaymentViewModel>(abstractResponseListener) {
                            @Override
                            protected EPaymentViewModel doInBackgroundImp(Void... params) throws Exception {
                                return getEPayment();
                            }
                        };
                return asyncLoader.execute();
            }

            @Override
            public void dataLoaded(EPaymentViewModel model) {
                // A null model is ignored, so no details are set and `epaymentLoaded` is not
                // called.
                if (model != null) {
                    setDetails(model);
                    // Same payable rules as in `updateView`, checked in a different order; the
                    // result does not change, because every condition is side-effect free and
                    // joined by `&&`.
                    payable = (details.getDebtorResource() != null
                            && !TextUtils.isEmpty(details.getDebtorResource().getId())
                            && !details.isAftaleGiro()
                            && isPaydateValid(details.getPaymentDate())
                            && isAmountValid(details.getAmount())
                            && AbstractService.getSessionHandler().validateAmount(details.getAmount()));
                    getCallback().epaymentLoaded(getEPayment());
                }
            }
        };
    }

}
