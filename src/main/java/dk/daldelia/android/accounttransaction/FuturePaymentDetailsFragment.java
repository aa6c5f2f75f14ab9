/*
 * Displays one future payment as a pager page: a header with its label and amount, and a list of
 * label/value rows. It also runs stop, delete, restore and pay requests for that payment. Details
 * load through the TaskProvider from TaskManagerFragment. The provider picks the account-transfer
 * or payment-card endpoint and stores the result. The result is pushed to the host only while this
 * page is the visible one, and setUserVisibleHint pushes it again whenever the user swipes here,
 * so the host's menu always reflects the page shown. Each request is refused while another one
 * from this fragment is running, and every outcome reaches the host through the Callback
 * interface.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LabelValueAdapter;

public class FuturePaymentDetailsFragment extends TaskManagerFragment<Void, FuturePaymentDetails> implements ActivityProvider
{
    /**
     * Argument key for the list item this page shows; the second key saves the loaded details
     * across recreation.
     */
    private static final String DATA_FUTURE_PAYMENT = FuturePaymentDetailsFragment.class.getName() + ".futurePayment";
    private static final String DATA_FUTURE_PAYMENT_DETAIL = FuturePaymentDetailsFragment.class.getName() + ".futurePaymentDetail";

    /**
     * The host activity, cast in onAttach; a host that does not implement Callback fails there
     * with a ClassCastException.
     */
    private Callback callback;
    /**
     * Null until details load. stop, delete, restore and pay read its entity key or creditor
     * resource, so they expect it to be loaded.
     */
    private FuturePaymentDetails paymentDetails;
    /**
     * Result of the last clearing-choice load; done reads null here as a failed load.
     */
    private FuturePaymentClearingChoice[] mClearingChoiceList = null;


    interface Callback  {
        void actionExecuted(boolean success, String message);
        void showClearingChoice(final FuturePaymentClearingChoice[] clearingChoices);
        void setPaymentStatus(FuturePaymentDetails details);
    }

    public static FuturePaymentDetailsFragment newInstance(final FuturePaymentListItem futurePayment) {
        final FuturePaymentDetailsFragment fragment = new FuturePaymentDetailsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DATA_FUTURE_PAYMENT, futurePayment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        callback = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.futurepayment_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the saved details are shown straight away from the bundle.
        if (savedInstanceState != null)
        {
            paymentDetails = (FuturePaymentDetails) savedInstanceState.getSerializable(DATA_FUTURE_PAYMENT_DETAIL);
            display();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_FUTURE_PAYMENT_DETAIL, paymentDetails);
    }

    /**
     * Returns false and does nothing while another request runs; otherwise it shows progress,
     * sends the stop request and returns true. success reports the status message as a success.
     * done then reports a failure with no message, which the host's actionExecuted ignores.
     */
    public boolean stopFuturePayment()
    {
        if (isRunning()) {
            return false;
        }

        runAndShowProgressIndicator();

        FuturePaymentService.stopFuturePayment(
                new AbstractTransactionResponseListener(FuturePaymentDetailsFragment.this) {
                    @Override
                    public void success(final StatusMessage statusMessage) {
                        FuturePaymentDetailsFragment.this.actionExecuted(true,statusMessage);
                    }

                    @Override
                    public void done() {
                        super.done();
                        FuturePaymentDetailsFragment.this.actionExecuted(false,null);
                    }
                }, paymentDetails.getEntityKey());

        return true;
    }

    /**
     * Same guard and reporting as stopFuturePayment, but for deleting the payment.
     */
    public boolean deleteFuturePayment() {

        if (isRunning()) {
            return false;
        }

        runAndShowProgressIndicator();

        FuturePaymentService.deleteFuturePayment(
                new AbstractTransactionResponseListener(FuturePaymentDetailsFragment.this) {
                    @Override
                    public void success(final StatusMessage statusMessage) {
                        FuturePaymentDetailsFragment.this.actionExecuted(true,statusMessage);
                    }

                    @Override
                    public void done() {
                        super.done();
                        FuturePaymentDetailsFragment.this.actionExecuted(false,null);
                    }
                }, paymentDetails.getEntityKey());

        return true;
    }

    /**
     * Same guard and reporting as stopFuturePayment, but for restoring a stopped payment.
     */
    public boolean restoreFuturePayment() {

        if (isRunning()) {
            return false;
        }

        runAndShowProgressIndicator();

        FuturePaymentService.restoreFuturePayment(
                new AbstractTransactionResponseListener(FuturePaymentDetailsFragment.this) {
                    @Override
                    public void success(final StatusMessage statusMessage) {
                        FuturePaymentDetailsFragment.this.actionExecuted(true,statusMessage);
                    }

                    @Override
                    public void done() {
                        super.done();
                        FuturePaymentDetailsFragment.this.actionExecuted(false,null);
                    }
                }, paymentDetails.getEntityKey());

        return true;
    }

    /**
     * Card creditors, and any payment when the app configuration turns clearing choices off,
     * always pay with Standard. Otherwise a null choice starts a load. Example: Pay now passes
     * null, three choices load, the host opens the chooser, and the picked choice comes back here
     * and is paid.
     */
    public void payFuturePayment( final FuturePaymentClearingChoice clearingChoice) {

        if (paymentDetails.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.PAYMENT_CARD)
                || !MobilebankApplication.getAppConfiguration().isEnableDisplayClearingChoice()) {
            pay(FuturePaymentClearingChoice.Standard);
        } else {
            if (clearingChoice == null) {
                loadClearingChoices();
            } else {
                pay(clearingChoice);
            }
        }

    }

    /**
     * Refused while another request runs. Once the load ends, the outcome depends on the result:
     * null reports a failure, none pays with Standard, exactly one is used without asking, and
     * more than one opens the host's chooser.
     */
    private void loadClearingChoices() {
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();
        FuturePaymentService.getClearingChoice(
                new AbstractResponseListener<FuturePaymentClearingChoice[]>(FuturePaymentDetailsFragment.this) {
                    @Override
                    public void success(final FuturePaymentClearingChoice[] clearingChoices) {
                        mClearingChoiceList = clearingChoices;
                    }

                    @Override
                    public void done() {
                        // Marks this task stopped before choosing, because pay refuses to start
                        // while isRunning is still true.
                        FuturePaymentDetailsFragment.this.stopped();
                        FuturePaymentDetailsFragment.this.hideProgressIndicator();

                        if (mClearingChoiceList == null) {
                            callback.actionExecuted(false, null);
                        } else if (mClearingChoiceList.length == 0) {
                            FuturePaymentDetailsFragment.this.pay(FuturePaymentClearingChoice.Standard);
                        } else if (mClearingChoiceList.length == 1) {
                            FuturePaymentDetailsFragment.this.pay(mClearingChoiceList[0]);
                        } else {
                            callback.showClearingChoice(mClearingChoiceList);
                        }
                    }
                });
    }

    /**
     * Sends the whole details object and the chosen clearing option; the outcome is reported as
     * for stopFuturePayment.
     */
    private void pay(final FuturePaymentClearingChoice clearingChoice) {
        if (isRunning())
        {
            return;
        }

        this.runAndShowProgressIndicator();
        FuturePaymentService.payFuturePayment(new AbstractTransactionResponseListener(FuturePaymentDetailsFragment.this) {
            @Override
            public void success(final StatusMessage statusMessage) {
                FuturePaymentDetailsFragment.this.actionExecuted(true,statusMessage);
            }

            @Override
            public void done() {
                super.done();
                FuturePaymentDetailsFragment.this.actionExecuted(false,null);
            }
        }, paymentDetails, clearingChoice);
    }

    /**
     * Ends the progress state first, so a later request is not refused, then forwards only the
     * message text, or null.
     */
    private void actionExecuted(boolean success, StatusMessage message){
        stopAndHideProgressIndicator();

        callback.actionExecuted(success, message!=null ? message.getStatusMsg() : null);
    }

    @Override
    protected boolean isLoaded() {
        // Loaded means details are held, whether they came from the service or from saved state.
        return paymentDetails != null;
    }

    @Override
    protected TaskProvider<Void, FuturePaymentDetails> getTaskProvider() {
        return new TaskProvider<Void, FuturePaymentDetails>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, FuturePaymentDetails> loadData(final AbstractResponseListener<FuturePaymentDetails> listener) {
                final FuturePaymentListItem futurePayment = (FuturePaymentListItem)
                        FuturePaymentDetailsFragment.this.getSerializable(DATA_FUTURE_PAYMENT, FuturePaymentDetailsFragment.this.getArguments());

                if (futurePayment != null) {
                    if (futurePayment.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.ACCOUNT)) {
                        return FuturePaymentService.getFuturePaymentTransferDetail(listener, futurePayment.getEntityKey());
                    } else {
                        return FuturePaymentService.getFuturePaymentPaymentCardDetail(listener, futurePayment.getEntityKey());
                    }
                } else
                    return null;
            }

            @Override
            public void dataLoaded(final FuturePaymentDetails details) {
                // A null result keeps any details loaded earlier, and the page is redrawn from
                // those.
                if (details != null) {
                    paymentDetails = details;
                }

                FuturePaymentDetailsFragment.this.display();
                // The pager also creates neighbouring pages, so only the page the user sees may
                // change the host's menu.
                if (FuturePaymentDetailsFragment.this.getUserVisibleHint()) {
                    FuturePaymentDetailsFragment.this.notifyListeners();
                }
            }
        };
    }

    private void notifyListeners()
    {
        callback.setPaymentStatus(paymentDetails);
    }

    /**
     * Becoming the visible page pushes this payment's status to the host. If details are not
     * loaded yet, dataLoaded does it later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            if ((this.paymentDetails != null))
                notifyListeners();
        }
    }


    /**
     * Needs the fragment's view. Nothing is drawn until details exist. A negative amount is drawn
     * in the error text colour, all others in the primary colour.
     */
    public void display() {
        if (paymentDetails != null) {
            getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
            setText(R.id.header_twoline_textFirst, paymentDetails.getLabel());
            setText(R.id.header_twoline_textSecond, getBankConfiguration().formatAmount(paymentDetails.getAmount(), true))
                    .setTextColor(paymentDetails.getAmount().getValue() < 0 ? getErrorTextColor() : getPrimaryTextColor());

            ListView listView = (ListView) getView().findViewById(R.id.listView);
            LabelValueAdapter adapter = new LabelValueAdapter(getActivity(), paymentDetails.getLabelValuePair());
            listView.setAdapter(adapter);
        }
    }

}
