/*
 * Danish variant of the recurring-transfer main form, adding a creditor reference field to the
 * fields handled by AbstractRegularTransferFormFragment. The field is read-only; a click reports
 * the current reference to the activity listener, which opens a text sub-form and later calls
 * updateView with the changed model. hasErrors checks the model field by field, threading a focus
 * view through registerError, and shows the error state when any check failed.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

/**
 * Fragment to change and fill in Regular transfers form data - DK flavour.
 */

public class RegularTransferFormDKFragment extends AbstractRegularTransferFormFragment {

    /**
     * Assigned in setupInputFields; updateView, onActivityCreated and removeAllErrors all
     * dereference it and rely on that assignment having happened first.
     */
    private EditText mCreditorReferenceView;

    /**
     * Create new empty instance.
     */
    static RegularTransferFormDKFragment newInstance(boolean regularTransferTo3rdParty) {
        RegularTransferFormDKFragment fragment = new RegularTransferFormDKFragment();
        // Arguments are built by the base class helper, so the fragment can be recreated with the
        // same input.
        fragment.setArguments(fillWithArguments(regularTransferTo3rdParty));
        return fragment;
    }

    /**
     * Create instance based on given regular transfer.
     */
    static RegularTransferFormDKFragment newInstance(ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
        RegularTransferFormDKFragment fragment = new RegularTransferFormDKFragment();
        fragment.setArguments(fillWithArguments(regularTransfer, regularTransferTo3rdParty));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_dk_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // register listeners for live validation
        mCreditorReferenceView.addTextChangedListener(new GenericEditTextWatcher(this, mCreditorReferenceView));
    }

    @Override
    public void updateView(ValueObjectRegularTransfer regularTransfer) {
        super.updateView(regularTransfer);
        // Setting the text also fires the watcher added in onActivityCreated, so a reference set
        // through the sub-form is validated live.
        mCreditorReferenceView.setText(regularTransfer.getCreditorReference());
    }

    @Override
    protected void setupInputFields() {
        super.setupInputFields();

        mCreditorReferenceView = (EditText) findViewById(R.id.reqularTransfer_creditor_reference);
        // TYPE_NULL stops the soft keyboard from editing the field, so its value changes only
        // through the text sub-form and updateView.
        mCreditorReferenceView.setInputType(InputType.TYPE_NULL);
        mCreditorReferenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears this field's error before opening the sub-form, so a stale message is not
                // shown when the form is shown again.
                removeError(mCreditorReferenceView);
                mListener.onCreditorReferenceClicked(regularTransfer.getCreditorReference());
            }
        });
    }

    @Override
    protected boolean hasErrors() {
        // Clears every field's error first, so only the failures from this run are shown.
        removeAllErrors();

        EditText focusView = null;

        // validate frequency and next date
        if (regularTransfer.getFrequency() == null || regularTransfer.getNextPaymentDate() == null) {
            focusView = registerError(mFrequencyView.getId(), focusView, R.string.payment_agreements_frequency_error);
        }

        // validate from account
        if (TextUtils.isEmpty(regularTransfer.getFromAccount())) {
            // An empty from-account is always an error. Only for a new agreement must the id also
            // resolve through AccountService, so an existing agreement can keep an account that no
            // longer resolves.
            focusView = registerError(mFromAccountView.getId(), focusView, R.string.payment_agreements_debitAccountNotDefined_error);
        } else if (isNew() && AccountService.getAccountById(regularTransfer.getFromAccount()) == null) {
            focusView = registerError(mFromAccountView.getId(), focusView, R.string.payment_agreements_debitAccountCantTransferFrom_error);
        }

        // validate amount
        if ((regularTransfer.getAmount() == null) || (regularTransfer.getAmount().getValue() <= 0)) {
            // Null or non-positive amounts are flagged as too small, and the session handler's
            // limit is checked separately, so both errors can register on the same field.
            focusView = registerError(mAmountView.getId(), focusView, R.string.payment_agreements_amountTooSmall_error);
        }
        if (regularTransfer.getAmount() != null && !AbstractService.getSessionHandler().validateAmount(regularTransfer.getAmount().getValue())) {
            focusView = registerError(mAmountView.getId(), focusView, R.string.payment_agreements_amountTooBig_error);
        }

        // validate account number
        AccountIdFormatter accountIdFormatter = getBankConfiguration().getAccountIdFormatter();
        // The minimum length is the registration number length plus the minimum account number
        // length; with 4 and 7, a 10-character id fails. An id equal to the from-account fails as
        // well.
        if (TextUtils.isEmpty(regularTransfer.getToAccount())) {
            focusView = registerError(mToAccountView.getId(), focusView, R.string.payment_agreements_creditAccountNotDefined_error);
        } else if (regularTransfer.getToAccount().length() < accountIdFormatter.getRegNoLength() + accountIdFormatter.getMinimumAccountNoLength()) {
            // error if entry is too short (bank registration no + minimum account no)
            focusView = registerError(mToAccountView.getId(), focusView, R.string.payment_agreements_creditAccountNo_error);
        } else if (regularTransfer.getToAccount().equals(regularTransfer.getFromAccount())) {
            // error if same as from account
            focusView = registerError(mToAccountView.getId(), focusView, R.string.payment_agreements_sameAccount_error);
        }

        // validate creditor reference
        if (!TextUtils.isEmpty(regularTransfer.getCreditorReference()) && (regularTransfer.getCreditorReference().length() < 4 || regularTransfer.getCreditorReference().length() > 35)) {
            // The reference is optional, but when present it must be 4 to 35 characters: 3 fails
            // and 35 passes.
            focusView = registerError(mCreditorReferenceView.getId(), focusView, R.string.payment_agreements_creditorReference_error);
        }

        // show global error
        if (focusView != null) {
            showError(focusView);
        }
        // Returns true exactly when at least one check registered an error.
        return focusView != null;
    }

    @Override
    protected void removeAllErrors() {
        // Extends the base reset with the creditor field, also clearing its focus.
        super.removeAllErrors();
        mCreditorReferenceView.setError(null);
        mCreditorReferenceView.clearFocus();
    }
}
