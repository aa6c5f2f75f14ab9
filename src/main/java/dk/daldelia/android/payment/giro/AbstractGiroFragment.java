/*
 * Runs a giro payment form whose state is one payment card, which comes from saved state, from the
 * arguments, or from a fetch by entity id through the task provider. The hosting activity, cast to
 * PaymentCallback in onAttach, opens the editor pages and receives creditor, duplicate and result
 * events, so onAttach must run before any click handler fires. pay and putInOutbox first run
 * hasErrors, which marks each invalid field using the subclass validator, and they, getAccounts,
 * deleteFromOutbox and payFromOutbox are all guarded by the shared running flag. The mode (New,
 * Edit, ReadOnly) decides whether the creditor controls show, and onActivityCreated binds those
 * controls before refreshView first runs.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorEntityRequest;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.PaymentObjectMapper;
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.outbox.OutboxActionInterface;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.PaymentCallback;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.task.AbstractAsync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGiroFragment extends TaskManagerFragment<Void, OutboxDetailsPaymentCard> implements OutboxActionInterface {
    /**
     * Request code that onActivityResult matches to treat the returned intent as a creditor picked
     * from the creditor list.
     */
    public static final int REQUEST_CREDITOR = 12;
    private final static String TAG = AbstractGiroFragment.class.getSimpleName();
    /**
     * Each key is prefixed with the class name so it can share a bundle with other extras without
     * colliding.
     */
    private static final String DATA_ENTITY_ID = AbstractGiroFragment.class.getName() + "DATA_ENTITY_ID";
    private static final String DATA_PAYMENT_CARD = AbstractGiroFragment.class.getName() + "DATA_PAYMENT_CARD";
    private static final String DATA_MODE = AbstractGiroFragment.class.getName() + "DATA_MODE";
    /**
     * Bundle used at creation, either saved state or arguments; cancel reads the card back from it
     * to discard edits.
     */
    private Bundle bundle = null;

    /**
     * The one payment shown and edited; null until arguments, saved state or the fetch supplies
     * it, and isLoaded reports on exactly this.
     */
    private OutboxDetailsPaymentCard paymentCard = null;
    /**
     * Arguments for a card already in hand, shown in the given mode; onActivityCreated reads both
     * keys back.
     */
    protected static Bundle getBundle(Payment<PaymentResourceCreditorPaymentCard> paymentCard, EditMode editMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_PAYMENT_CARD, paymentCard);
        bundle.putSerializable(DATA_MODE, editMode);
        return bundle;
    }

    /**
     * Arguments for a giro known only by id: mode is ReadOnly and no card is stored, so
     * paymentCard stays null and getTaskProvider fetches it by this id, which must be Serializable
     * for the cast.
     */
    protected static Bundle getBundle(Object giroId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_ENTITY_ID, (Serializable) giroId);
        bundle.putSerializable(DATA_MODE, EditMode.ReadOnly);
        return bundle;
    }

    /**
     * In ReadOnly and Edit the creditor section is hidden. In New the checkbox shows, and the name
     * row is turned on only when the card's template has a non-empty creditor name.
     */
    protected void refreshView(Payment<PaymentResourceCreditorPaymentCard> creditorPayment, EditMode editMode) {
        if ((mMode == EditMode.ReadOnly) || (mMode == EditMode.Edit)) {
            findViewById(R.id.payment_use_creditor_text).setVisibility(View.GONE);
            useCreditor.setVisibility(View.GONE);
            findViewById(R.id.payment_creditor_name).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.payment_use_creditor_text).setVisibility(View.VISIBLE);
            useCreditor.setVisibility(View.VISIBLE);
            if (paymentCard != null) {
                if (paymentCard.getCreditorResource() != null
                        && paymentCard.getCreditorResource().getCreditorTemplate() != null
                        && !TextUtils.isEmpty(paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName())) {
                    enableCreditor(true);
                }
            }
        }
    }

    /**
     * Only stores the mode and redraws nothing, so callers that need the creditor section updated
     * call refreshView afterwards, as onActivityCreated and cancel do.
     */
    protected void updateMode(EditMode newMode) {
        mMode = newMode;
    }

    private PaymentCallback callback;
    /**
     * Starts as Edit and is replaced by the mode stored in the bundle when there is one.
     */
    private EditMode mMode = EditMode.Edit;


    private CheckBox useCreditor;
    private boolean showCreditor;
    /**
     * Every field set up through setupEditText is kept here so removeAllErrors can clear each of
     * them.
     */
    private List<EditText> allEditText = new ArrayList<EditText>();

    private TextView creditorNameTextView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement PaymentCallback; every
        // callback use below relies on this cast.
        callback = (PaymentCallback) activity;
    }

    /**
     * Subclass setup hook, called once the card and mode are restored but before the creditor
     * views are bound.
     */
    protected abstract void onActivityCreated();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments, so edits made before recreation survive; on first
        // creation the arguments are used.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        bundle = savedInstanceState;

        // Get information from arguments, if not already set.
        if (paymentCard == null && bundle != null) {
            mMode = (EditMode) getSerializable(DATA_MODE, bundle);
            paymentCard = (OutboxDetailsPaymentCard) getSerializable(DATA_PAYMENT_CARD, bundle);
        }

        // A New form with no stored card gets a fresh empty card so the click handlers can
        // dereference it; an id-only ReadOnly form keeps null until dataLoaded.
        if (mMode == EditMode.New && paymentCard == null) {
            paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
        }

        onActivityCreated();

        creditorNameTextView = (TextView) findViewById(R.id.creditor_name);

        useCreditor = (CheckBox) getView().findViewById(R.id.payment_use_creditor);
        // Unchecking drops the creditor template. Checking installs a fresh CreditorEntityRequest
        // and passes its ids and name, as a new request holds them, to onSaveCreditor.
        useCreditor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!useCreditor.isChecked()) {
                    enableCreditor(false);
                    paymentCard.getCreditorResource().setCreditorTemplate(null);
                } else {

                    paymentCard.getCreditorResource().setCreditorTemplate(new CreditorEntityRequest());
                    callback.onSaveCreditor(paymentCard.getCreditorResource().getCreditorTemplate().getCreditorId(), paymentCard.getCreditorResource().getCreditorTemplate().getCreditorPaymentId(), paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName());
                }
            }

        });

        // Same view as creditorNameTextView; TYPE_NULL keeps the keyboard away, so a tap only
        // opens the creditor editor.
        EditText view = (EditText) getView().findViewById(R.id.creditor_name);
        view.setInputType(InputType.TYPE_NULL);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CreditorEntityRequest creditorTemplate = paymentCard.getCreditorResource().getCreditorTemplate();
                // With no template the editor is opened with ids 0 and whatever name is displayed.
                long creditorId = creditorTemplate != null ? creditorTemplate.getCreditorId() : 0;
                long creditorPaymentId = creditorTemplate != null ? creditorTemplate.getCreditorPaymentId() : 0;
                callback.onEditCreditor(creditorId, creditorPaymentId, getCreditorName(), true);
            }
        });

        // The view is refreshed only when a card exists; for an id-only giro the first refresh
        // happens in dataLoaded after the fetch.
        updateMode(mMode);
        // Make sure the view is informed // updated.
        if (paymentCard != null) {
        	refreshView(paymentCard, mMode);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no intent data is ignored whatever the resultCode.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CREDITOR) {
            // A creditor-list result is merged into the current card field by field, keeping its
            // entity key.
            CreditorPayment<PaymentResourceCreditorPaymentCard> data1 = (CreditorPayment<PaymentResourceCreditorPaymentCard>) data.getSerializableExtra(CreditorListActivity.DATA_CREDITOR);

            enableCreditor(false);
            setPaymentData(data1);
        }

        else if(requestCode == OutboxDetailsActivityDK.REQUEST_CODE_EDIT_GIRO) {
            enableCreditor(false);

            // An edit-giro result replaces the whole card with the edited copy.
            OutboxDetailsPaymentCard cpcr = (OutboxDetailsPaymentCard) data.getSerializableExtra(OutboxDetailsActivityDK.DATA_GIRO);
            setPaymentData(cpcr);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onActivityCreated, where saved state takes precedence over the arguments.
        out.putSerializable(DATA_PAYMENT_CARD, paymentCard);
        out.putSerializable(DATA_MODE, mMode);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //Update the details if view is becoming visible.
        if (isVisibleToUser && paymentCard != null && callback != null) {
            if(callback.getGiroDetails(paymentCard.getEntityKey()) != null) {
                setPaymentData(callback.getGiroDetails(paymentCard.getEntityKey()));
            }
        }

        if (isVisibleToUser && paymentCard != null && paymentCard.getEntityKey() != null) {
           //Tell call back handler that a fragment appeared, so it can check for an invoice.
            callback.hasInvoice(paymentCard.getEntityKey());
        }
    }

    @Override
    protected TaskProvider<Void, OutboxDetailsPaymentCard> getTaskProvider() {
        // Only id-based arguments produce a loader; null means there is nothing to fetch.
        final Object entityId = getArguments().getSerializable(DATA_ENTITY_ID);
        if (entityId != null) {
            return new TaskProvider<Void, OutboxDetailsPaymentCard>() {
                @Override
                public AbstractAsync.AsyncTaskWrapper<Void, OutboxDetailsPaymentCard> loadData(AbstractResponseListener<OutboxDetailsPaymentCard> listener) {
                    return OutboxService.getUnsignedEpayment(entityId, listener);
                }

                @Override
                public void dataLoaded(OutboxDetailsPaymentCard data) {

                    // A failed load, or one finishing after the fragment is detached, leaves the
                    // current state as it was and is only logged.
                    if(data == null || !isAdded()) {
                        Log.w(TAG, "An error occured trying to retrieve outboxdetails");
                    } else {
                        paymentCard = data;
                        if (paymentCard.getInvoice() != null) {
                            //Tell the call back handler that this payment has an invoice.
                            callback.hasInvoice(paymentCard.getEntityKey());
                        }

                        // The loaded card is written into the arguments, so a fragment recreated
                        // from them restores it and isLoaded is already true.
                        getArguments().putSerializable(DATA_PAYMENT_CARD, paymentCard);
                        refreshView(paymentCard, mMode);
                    }
                }
            };
        } else {
            return null;
        }
    }

    /**
     * @return whether data has been loaded
     */
    @Override
    protected boolean isLoaded() {
        // True once a card exists, whether it came from arguments, saved state or the fetch.
        return paymentCard != null;
    }

    /**
     * Replaces the card, clears field errors and redraws, in that order, so stale errors never sit
     * over new data.
     */
    private void setPaymentData(final OutboxDetailsPaymentCard paydata) {
        paymentCard = paydata;
        removeAllErrors();
        refreshView(paydata, mMode);
    }

    /**
     * Copies amount, date, debtor and creditor into the existing card. A missing amount becomes
     * Amount(0L); a date of today becomes null, while tomorrow's date is kept.
     */
    private void setPaymentData(final CreditorPayment<PaymentResourceCreditorPaymentCard> paymentData) {
        paymentCard.setAmount(paymentData.getAmount() != null ? paymentData.getAmount() : new Amount(0L));

        // A payment date of today is left unset.
        paymentCard.setPaymentDate(paymentData.getPaymentDate() != null && !DateUtils.isToday(paymentData.getPaymentDate().toDate().getTime()) ? paymentData.getPaymentDate() : null);

        paymentCard.setDebtorResource(paymentData.getDebtorResource());
        paymentCard.setCreditorResource(paymentData.getCreditorResource());
        removeAllErrors();
        refreshView(paymentData, mMode);
    }

    /**
     * Starts a blank form: fresh card, cleared errors, redraw, an accounts fetch and a hidden
     * creditor row. enableCreditor acts only in New mode, which pay's success sets before calling
     * this.
     */
    public void resetDataSet() {
        paymentCard = OutboxDetailsPaymentCard.createNewPaymentObject();
        removeAllErrors();
        refreshView(paymentCard, mMode);
        getAccounts();
        enableCreditor(false);
    }

    @Override
    public void cancel() {
        // Returns to ReadOnly and reloads the card stored in the creation bundle, discarding
        // unsaved edits.
        mMode = EditMode.ReadOnly;
        updateMode(mMode);
        setPaymentData((OutboxDetailsPaymentCard) getSerializable(DATA_PAYMENT_CARD, bundle));
        refreshView(paymentCard, mMode);
    }

    @Override
    public void edit() {
        mMode = EditMode.Edit;
        updateMode(mMode);
    }

    /**
     * Makes a read-only field whose tap goes to ClickListener. The GiroPage tag both picks the
     * editor page and lets error marking find the field; findViewWithTag returns the first view
     * whose tag matches, so a page tagged on two fields marks only the first.
     */
    protected EditText setupEditText(int resourceId, GiroPage giroPage) {
        EditText view = (EditText) getView().findViewById(resourceId);
        view.setInputType(InputType.TYPE_NULL);
        view.setOnClickListener(new ClickListener());
        view.setTag(giroPage);

        allEditText.add(view);
        return view;
    }

    protected final CurrencyType getCurrency(final String debtorId) {
        Account debtorAccount = AccountService.getAccountById(debtorId);
        // Falls back to the bank configuration's currency when the debtor id matches no account.
        return debtorAccount != null ? debtorAccount.getCurrency() : getBankConfiguration().getCurrency();
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditText view = (EditText) v;
            // On a field with an error that is not focused, the first tap only focuses it to show
            // the message; a later tap, or a tap on a field without error, opens its page. A
            // non-GiroPage tag opens SENDER_ACCOUNT.
            if (view.getError() != null && getActivity().getCurrentFocus() != view) {
                showError(view);
            } else {
                callback.onEditGiro(paymentCard, view.getTag() instanceof GiroPage ? (GiroPage) view.getTag() : GiroPage.SENDER_ACCOUNT);
            }
        }
    }
    private void showError(EditText view) {
        // Focus in touch mode is allowed just long enough for requestFocus to succeed and show the
        // error popup, then turned off so later taps reach the click listener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setFocusableInTouchMode(false);
    }
    private EditText setErrorOnTextView(GiroPage giroPage, int resourceId) {
        EditText errorView = (EditText) getView().findViewWithTag(giroPage);
        errorView.requestFocus();
        errorView.setError(getString(resourceId));
        return errorView;
    }

    private void removeAllErrors() {
        // Focus is cleared as well, so an error popup tied to a focused field does not linger.
        for (EditText e : allEditText) {
            e.setError(null);
            if (e.hasFocus()) {
                e.clearFocus();
            }
        }
    }


    @Override
    public boolean hasErrors() {
        // A missing card counts as invalid, so pay and putInOutbox stop before sending.
        if (paymentCard == null) {
            return true;
        }

        // Every error gets its message; then focus goes to the first error's field. With errors on
        // two pages, both fields are marked and the popup shows on the first.
        List<Validator.ValidationError> validationErrors = getValidator(mMode).validate(paymentCard);
        if (validationErrors.size() == 0) {
            return false;
        } else {
            for (Validator.ValidationError err : validationErrors) {
                setErrorOnTextView(err.page, err.resId);
            }

            showError((EditText) getView().findViewWithTag(validationErrors.get(0).page));
            return true;
        }
    }

    private void getAccounts() {
        // The running flag stops a second fetch while one is in flight; done clears it and hides
        // progress.
        if (isRunning()) {
            return;
        }

        showProgressIndicator();
        running();

        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void done() {
                super.done();
                stopped();
                hideProgressIndicator();
            }

            @Override
            public void success(AccountsResponse response) {
            }
        });
    }


    protected abstract Validator getValidator(EditMode editMode);

    /**
     * Marks the duplicate as accepted and retries the direct payment; duplicateConfirmed does the
     * same for the outbox path.
     */
    public void duplicateConfirmedPay() {
        paymentCard.setDuplicateConfirmed(true);
        pay();
    }

    @Override
    public void duplicateConfirmed() {
        paymentCard.setDuplicateConfirmed(true);
        putInOutbox();
    }

    @Override
    public void duplicateConfirmationCancelled() {
        // The flag is reset and the form returns to Edit so the user can change the payment.
        paymentCard.setDuplicateConfirmed(false);
        edit();
    }

    @Override
    public void startAddToOutbox() {
        putInOutbox();
    }


    @Override
    public void pay() {
        // Checks run before running() so a rejected attempt leaves the flag clear; a missing
        // currency is filled from the debtor account, and the form is ReadOnly while the request
        // is pending.
        if (isRunning() || hasErrors()) {
            return;
        }
        running();

        if (paymentCard.getAmount().getCurrency() == null) {
            paymentCard.setAmount(paymentCard.getAmount().changeCurrency(getCurrency(paymentCard.getDebtorResource().getId())));
        }

        updateMode(EditMode.ReadOnly);

        TransferService.createPayment(new AbstractTransactionResponseListener(this) {
                                          @Override
                                          public void success(StatusMessage response) {
                                              // The default success toast appears only when the
                                              // server sent no status message; the form then
                                              // resets to a blank New payment.
                                              if (response == null || TextUtils.isEmpty(response.getStatusMsg())) {
                                                  DefaultToast.createText(getMobilbankApplication(), R.string.outbox_success_label, Toast.LENGTH_LONG).show();
                                              }
                                              updateMode(EditMode.New);
                                              resetDataSet();
                                              callback.onPaymentOrTransferFromOutboxSucceeded();
                                          }

                                          @Override
                                          public void apiException(RestApiException e) {
                                              SharedPaymentApiExceptionWrapper wrapper = new SharedPaymentApiExceptionWrapper(e);
                                              // Passing false here and true in putInOutbox tells
                                              // the callback which flow to resume after the user
                                              // confirms the duplicate.
                                              switch (wrapper.getApiExceptionType()) {

                                                  case DUPLICATE_CONFIRMATION_NEEDED:
                                                      callback.duplicateConfirmationNeeded(wrapper.getSharedPaymentExceptionMessage(), false);
                                                      break;
                                                  default:
                                                      super.apiException(e);
                                                      break;
                                              }
                                          }

                                          @Override
                                          public void error(NetworkError e, StatusMessage data) {
                                              super.error(e, data);
                                              updateMode(EditMode.New);
                                              callback.onFailed();
                                          }

                                          @Override
                                          public void done() {
                                              super.done();
                                              stopped();
                                              // Mode ends as New whatever the outcome, after the
                                              // listener's own done handling.
                                              updateMode(EditMode.New);
                                          }
                                      }
                , PaymentObjectMapper.convertToPaymentCard(paymentCard));
    }

    @Override
    public void deleteFromOutbox() {
        if (isRunning()) {
            return;
        }

        // With no card there is no entity key to delete.
        if (paymentCard == null) {
            return;
        }

        showProgressIndicator();
        running();

        // Deletes just this card, passed as a one-element key array.
        OutboxService.deletePayments(new Object[]{paymentCard.getEntityKey()}, new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void data) {
                callback.onDeletionFromOutboxSucceeded();
            }

            @Override
            public void done() {
                super.done();
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Returns false when a request is already running or validation failed, leaving the mode
     * untouched.
     */
    private boolean putInOutbox() {
        if (isRunning() || hasErrors()) {
            return false;
        }
        running();
        // The form is ReadOnly while the request is pending; success, handled failures and network
        // errors put it back to New.
        mMode = EditMode.ReadOnly;
        updateMode(mMode);

        AbstractResponseListener<Void> createResponseListener = new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void data) {
                mMode = EditMode.New;
                updateMode(mMode);
                callback.onPaymentOrTransferToOutboxSucceeded(R.string.giro_toOutboxUpdate_label);
            }

            @Override
            public void apiException(RestApiException e) {
                SharedPaymentApiExceptionWrapper wrapper = new SharedPaymentApiExceptionWrapper(e);
                switch (wrapper.getApiExceptionType()) {
                    case DUPLICATE_CONFIRMATION_NEEDED:
                        callback.duplicateConfirmationNeeded(wrapper.getSharedPaymentExceptionMessage(), true);
                        break;
                    case CREDITOR_SAVE_FAILED:
                        // Only saving the creditor failed; reset the form as if the payment was stored.
                        mMode = EditMode.New;
                        updateMode(mMode);
                        callback.onPaymentOrTransferToOutboxSucceeded(R.string.giro_toOutboxUpdate_label);
                        break;
                    default:
                        super.apiException(e);
                        break;
                }
            }

            @Override
            public void error(NetworkError e, Void data) {
                super.error(e, data);
                mMode = EditMode.New;
                updateMode(mMode);
                callback.onFailed();
            }

            @Override
            public void done() {
                // Clears the running flag so the next submission is accepted.
                stopped();
            }
        };

        // A card without an entity key is new and is sent converted to a payment card; one with a
        // key updates its existing outbox entry.
        if (paymentCard.getEntityKey() == null) {
            OutboxService.createPayment(PaymentObjectMapper.convertToPaymentCard(paymentCard), createResponseListener);
        } else {
            OutboxService.updateExistingPayment(paymentCard, createResponseListener);
        }
        return true;
    }

    @Override
    public void payFromOutbox() {
        if (isRunning()) {
            return;
        }

        showProgressIndicator();
        running();

        // Pays only this card's outbox entry; done stops the running state and hides the progress
        // indicator together.
        OutboxService.payPayments(new Object[]{paymentCard.getEntityKey()}, new AbstractTransactionResponseListener(this) {
            @Override
            public void error(NetworkError e, StatusMessage data) {
                super.error(e, data);
                callback.onFailed();
            }

            @Override
            public void success(StatusMessage response) {
                callback.onPaymentOrTransferFromOutboxSucceeded();
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
            }
        });
    }

	/**
	 * Hook for sub-classes.
	 *
	 * @return PaymentData object.
	 */
	protected OutboxDetailsPaymentCard getPaymentData() {
		return paymentCard;
	}

	/**
	 * Hook for sub-classes.
	 *
	 * @return the payment callback.
	 */
	protected PaymentCallback getCallback() {
		return callback;
	}

    /**
     * Stores the chosen creditor and shows its name.
     *
     * @param creditorId
     * @param creditorPaymentId
     * @param name creditor name.
     */
    void creditorChosen(long creditorId, long creditorPaymentId, String name) {
        // Requires a non-null creditor template, which checking useCreditor installs before the
        // creditor is chosen.
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorId(creditorId);
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorName(name);
        paymentCard.getCreditorResource().getCreditorTemplate().setCreditorPaymentId(creditorPaymentId);

        creditorNameTextView.setText((CharSequence)name);
        enableCreditor(true);
    }

    void creditorCancelled() {
        // Only when no creditor name is shown is the checkbox cleared and the template dropped; an
        // earlier chosen creditor is kept.
        if (getCreditorName().length() == 0) {
            enableCreditor(false);
            paymentCard.getCreditorResource().setCreditorTemplate(null);
        }
    }

    private String getCreditorName() {
        return creditorNameTextView.getText().toString();
    }

    private void enableCreditor(boolean enable) {
        // Acts only in New mode; in Edit and ReadOnly the creditor row is left as refreshView set
        // it. Enabling reads the template's name, so the template must exist.
        switch (mMode) {
            case New:
                if (!enable) {
                    creditorNameTextView.setText("");
                } else {
                    creditorNameTextView.setText((CharSequence)paymentCard.getCreditorResource().getCreditorTemplate().getCreditorName());
                }
                useCreditor.setChecked(enable);
                findViewById(R.id.payment_creditor_name).setVisibility(enable ? View.VISIBLE : View.GONE);
                break;
        }
    }
}
