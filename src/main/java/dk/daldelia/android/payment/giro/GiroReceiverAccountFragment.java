/*
 * Number-entry page for a giro receiver account of at most eight characters, with the creditor
 * type and reference number shown as a secondary text. isValid accepts values that pass the modulo
 * 11 check. showValidMessage starts a 2.5 second countdown and asks AccountService for the
 * creditor name only when it finishes, writing the name or the error into the error text view.
 * Every new check, and detaching, cancels the pending countdown and request. The hosting activity
 * must implement CallBack and EditDoneInterface, which receive the change, done and next events.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.task.AbstractAsync;

public class GiroReceiverAccountFragment extends AbstractNumberFragment {
    /**
     * Delay in milliseconds before the creditor lookup starts; the ticks every TIMER_INTERVAL
     * milliseconds do nothing.
     */
    public static final int TIMER_DURATION = 2500;
    public static final int TIMER_INTERVAL = 1000;
    /**
     * Arguments key for the creditor type, built from a class name plus a suffix.
     */
    private static final String DATA_CREDITOR_TYPE = GiroReferenceNoFragment.class.getName() + "CreditorType";
    CallBack mListenet;
    CreditorType mCreditorType;
    EditDoneInterface mEditDone;
    private CountDownTimer mTimer;
    private AbstractAsync.AsyncTaskWrapper<Void, CreditorInfo> mCreditorRequest;

    /**
     * creditorType must not be null. The secondary text is the type's toString, then <, then the
     * reference number when it is non-empty and the type has one, otherwise sixteen spaces. For
     * example, reference 123 on a type with references gives the type text followed by <123.
     */
    public static Fragment newInstance(CreditorType creditorType, String referenceNo, String primaryValue) {
        final GiroReceiverAccountFragment creditorFragment = new GiroReceiverAccountFragment();
        String creditor;
        if (referenceNo != null && referenceNo.length() > 0 && creditorType.hasReferanceNo()) {
            creditor = creditorType.toString() + "<" + referenceNo;
        } else {
            creditor = creditorType.toString() + "<" + "                ";
        }
        final Bundle bundle = addExtras(primaryValue, creditor);
        bundle.putSerializable(DATA_CREDITOR_TYPE, creditorType);
        creditorFragment.setArguments(bundle);
        return creditorFragment;
    }

    /**
     * Builds the same secondary text as newInstance. It also stores the type in the arguments, so
     * onActivityCreated can restore it while mCreditorType is null.
     */
    public void setSecondaryValue(final CreditorType creditorType, final String referenceNo) {
        mCreditorType = creditorType;
        getArguments().putSerializable(DATA_CREDITOR_TYPE, mCreditorType);
        String creditor;
        if (referenceNo != null && referenceNo.length() > 0 && mCreditorType.hasReferanceNo()) {
            creditor = referenceNo;
        } else {
            creditor = "                ";
        }

        creditor = creditorType.toString() + "<" + creditor;
        super.setSecondary(creditor);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // These casts throw ClassCastException unless the activity implements both interfaces.
        mListenet = (CallBack) activity;
        mEditDone = (EditDoneInterface) activity;
    }

    @Override
    public void onDetach() {
        // Stops a pending countdown and creditor request, so no lookup starts or writes text after
        // the page is detached.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mCreditorRequest != null) {
            mCreditorRequest.doCancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCreditorType == null) {
            mCreditorType = (CreditorType) getArguments().getSerializable(DATA_CREDITOR_TYPE);
        }
    }

    @Override
    protected boolean isValid(final String value) {
        // Each check first cancels the countdown and request started for an earlier value, then
        // applies the modulo 11 check.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mCreditorRequest != null) {
            mCreditorRequest.doCancel(true);
        }
        return ModuloCalculator.checkModuloEleven(value);
    }

    @Override
    protected void onPrimaryPressed() {
        mListenet.onDone();
    }

    @Override
    protected void onSecondaryPressed() {
       mEditDone.onEditDoneOrNext();
    }

    @Override
    protected void onChange(final String primary) {
        mListenet.onReceiverAccountChanged(primary);
    }

    @Override
    protected String getErrorMessage(final String primary) {
        // Returns no message for inputs shorter than two characters, or when the fragment is not
        // added and getString would throw.
        return primary.length() > 1 && isAdded() ? getString(R.string.giro_creditorNotCorrect_error) : "";
    }

    @Override
    protected void showValidMessage(final String value) {
        mTimer = new CountDownTimer(TIMER_DURATION, TIMER_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                getCreditor(value, mCreditorType);
            }

        }.start();
    }

    private void getCreditor(final String creditorNo, final CreditorType creditorType) {
        // Keeps the request handle so isValid and onDetach can cancel it. The creditor name or the
        // error message replaces the text in the error view.
        mCreditorRequest = AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this) {

            @Override
            public void success(CreditorInfo crd) {
                getmErrorTextView().setText(crd.getName());
            }

            @Override
            public void error(NetworkError networkError, CreditorInfo crd) {
                getmErrorTextView().setText(networkError.getMessage());
            }

            @Override
            public void done() {
            }

        }, creditorNo, creditorType.getValue());
    }

    @Override
    protected int getMaxLength() {
        // Receiver accounts are limited to eight characters.
        return 8;
    }

    @Override
    protected String getPostSplit(final String primary) {
        return "<";
    }

    @Override
    protected String getPreSplit(final String primary) {
        return "+";
    }

    interface CallBack {

        void onDone();

        void onReceiverAccountChanged(final String primary);

    }
}
