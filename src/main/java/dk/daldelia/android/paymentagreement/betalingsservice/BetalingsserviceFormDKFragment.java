/*
 * Shows the four agreement fields (from account, debitor id, debitor group, customer id) as
 * EditTexts that cannot be typed into. Clicking one reports the current value to the host through
 * mListener. The host edits the value elsewhere and pushes the updated object back through
 * updateView, whose text changes enable the bottom toolbar's save action. Save runs hasErrors,
 * then creates or updates the agreement through BetalingsserviceService, depending on whether the
 * object has an entity key. Both service paths share the isRunning guard and the progress
 * indicator, and both report success to the host through onBetalingsserviceCreated. For an
 * existing agreement only the from account stays editable.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.service.BetalingsserviceService;

public class BetalingsserviceFormDKFragment extends AbstractBetalingsserviceFormFragment implements GenericEditTextWatcher.Callback {

    /**
     * The value object the fields display. After the first updateView from the host, it is the
     * host's own working copy.
     */
    private ValueObjectBetalingsservice mBetalingsserviceData;
    private EditText mFromAccountView;
    private EditText mDebitorIdView;
    private EditText mDebitorGroupView;
    private EditText mCustomerIdView;
    /**
     * Remembers that save was enabled, so setupBottomToolbar can reapply that state whenever it
     * inflates the menu; it starts out false.
     */
    private boolean mSaveEnabled;

    /**
     * Arguments are built by the superclass's fillWithArguments and read back in onActivityCreated
     * under DATA_BETALINGSSERVICE.
     */
    static BetalingsserviceFormDKFragment newInstance() {
        BetalingsserviceFormDKFragment fragment = new BetalingsserviceFormDKFragment();
        fragment.setArguments(fillWithArguments());
        return fragment;
    }

    static BetalingsserviceFormDKFragment newInstance(ValueObjectBetalingsservice betalingsserviceData) {
        BetalingsserviceFormDKFragment fragment = new BetalingsserviceFormDKFragment();
        fragment.setArguments(fillWithArguments(betalingsserviceData));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_betalingsservice_form_dk_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The object is taken from the arguments only when none is held yet. An object already set
        // by updateView is kept.
        if (this.mBetalingsserviceData == null) {
            this.mBetalingsserviceData = (ValueObjectBetalingsservice) getArguments().getSerializable(DATA_BETALINGSSERVICE);
        }

        // Get a reference for the bottom toolbar
        setupBottomToolbar();

        // Setup the hook to open up the fragments for each input field
        setupInputFields();

        // Set the values for the input field
        updateView(mBetalingsserviceData);

        // Setup textwatchers
        setupTextWatchers();
    }

    @Override
    public void updateView(ValueObjectBetalingsservice betalingsServiceData) {
        mBetalingsserviceData = betalingsServiceData;
        // A null account id leaves the account field as it is. An id that AccountService does not
        // know is shown raw; a known one shows the account's own name.
        if (betalingsServiceData.getFromAccount() != null) {
            AccountImpl fromAccount = AccountService.getAccountById(betalingsServiceData.getFromAccount());
            if (fromAccount == null) {
                ((TextView) findViewById(R.id.betalingsservice_accountid)).setText(betalingsServiceData.getFromAccount());
            } else {
                ((TextView) findViewById(R.id.betalingsservice_accountid)).setText(fromAccount.getOwnName());
            }
        }
        ((TextView) findViewById(R.id.betalingsservice_debitor_id)).setText(betalingsServiceData.getDebitorId());
        ((TextView) findViewById(R.id.betalingsservice_debitor_group)).setText(betalingsServiceData.getDebitorGroup());
        ((TextView) findViewById(R.id.betalingsservice_customer_id)).setText(betalingsServiceData.getCustomerId());
    }

    private void createBetalingsservice(ValueObjectBetalingsservice betalingsServiceData) {
        // If we are already running, return immediately
        if (isRunning()) {
            return;
        }

        // The isRunning check above stops a second request from starting while one is in flight.
        // The listener's done callback calls stopped and hides the progress indicator again.
        showProgressIndicator();

        // On success the server's status message goes to the host, which shows it as a toast, sets
        // the result and finishes the activity.
        AbstractTransactionResponseListener createListener = new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void done() {
                BetalingsserviceFormDKFragment.this.stopped();
                BetalingsserviceFormDKFragment.this.hideProgressIndicator();
            }

            @Override
            public void success(StatusMessage result) {
                BetalingsserviceFormDKFragment.this.mListener.onBetalingsserviceCreated(result.getStatusMsg());
            }
        };

        BetalingsserviceService.createBetalingsserviceAgreement(createListener, betalingsServiceData);
    }

    private void updateBetalingsservice(ValueObjectBetalingsservice betalingsServiceData) {
        // If we are already running, return immediately
        if (isRunning()) {
            return;
        }

        showProgressIndicator();

        // The update path reports success through the same onBetalingsserviceCreated callback, so
        // the host treats create and update alike.
        AbstractTransactionResponseListener updateListener = new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void done() {
                BetalingsserviceFormDKFragment.this.stopped();
                BetalingsserviceFormDKFragment.this.hideProgressIndicator();
            }

            @Override
            public void success(StatusMessage result) {
                BetalingsserviceFormDKFragment.this.mListener.onBetalingsserviceCreated(result.getStatusMsg());
            }
        };

        BetalingsserviceService.updateBetalingsserviceAgreement(updateListener, betalingsServiceData);
    }

    /*
     * Bottom toolbar related stuff
     */
    private void setupBottomToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_betalingsservice_bottom_toolbar);
        // Applies the remembered mSaveEnabled, so save stays disabled on a fresh form until a
        // field's text changes.
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.action_save) {
                    // hasErrors marks the invalid fields itself, and a failed check simply skips
                    // the service call.
                    if (!hasErrors()) {
                        if (isNew()) {
                            createBetalingsservice(mBetalingsserviceData);
                        } else {
                            updateBetalingsservice(mBetalingsserviceData);
                        }
                    }
                }
                // Returns true for every menu item, so all clicks count as consumed.
                return true;
            }
        });
    }

    /*
     * Input field related stuff
     */
    private void enableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // Without the toolbar nothing changes, and mSaveEnabled is not set either.
        if (toolbar != null) {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            menuItem.setEnabled(true);
        }
    }

    private void setupInputFields() {
        mFromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        // TYPE_NULL keeps the soft keyboard from opening on these fields. Values are entered only
        // in the input fragments that the click listeners request from the host.
        mFromAccountView.setInputType(InputType.TYPE_NULL);
        mFromAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier validation error on the field before the host opens its input
                // screen.
                removeError(mFromAccountView);
                mListener.onFromAccountClicked(mBetalingsserviceData.getFromAccount());
            }
        });
        mDebitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        mDebitorIdView.setInputType(InputType.TYPE_NULL);
        mDebitorIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mDebitorIdView);
                mListener.onDebitorIdClicked(mBetalingsserviceData.getDebitorId());
            }
        });
        mDebitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        mDebitorGroupView.setInputType(InputType.TYPE_NULL);
        mDebitorGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mDebitorGroupView);
                mListener.onDebitorGroupClicked(mBetalingsserviceData.getDebitorGroup());
            }
        });
        mCustomerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);
        mCustomerIdView.setInputType(InputType.TYPE_NULL);
        mCustomerIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mCustomerIdView);
                mListener.onCustomerIdClicked(mBetalingsserviceData.getCustomerId());
            }
        });

        // Fields are disabled only when the object has an entity key; a new agreement keeps all
        // four editable.
        if (!isNew()) {
            // If we are editing an existing Betalingsservice agreement, then
            // only the from account is editable
            mDebitorIdView.setEnabled(false);
            mDebitorGroupView.setEnabled(false);
            mCustomerIdView.setEnabled(false);
        }
    }

    private void setupTextWatchers() {
        // The watchers are attached after updateView in onActivityCreated, so filling the fields
        // at start does not enable save. Later updateView calls from the host do.
        mFromAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mFromAccountView));
        mDebitorIdView.addTextChangedListener(new GenericEditTextWatcher(this, mDebitorIdView));
        mDebitorGroupView.addTextChangedListener(new GenericEditTextWatcher(this, mDebitorGroupView));
        mCustomerIdView.addTextChangedListener(new GenericEditTextWatcher(this, mCustomerIdView));
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }

    /**
     * @return {@code true} if data is missing or a field contains invalid data and
     * {@code false} if the user entered all required data.
     * <p/>
     * Field validation is also carried out in this method. Errors are shown to the user.
     */
    public boolean hasErrors() {
        // Remove previous errors
        removeAllErrors();

        // Get View references
        EditText fromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        // The fields are looked up again here rather than taken from the members set in
        // setupInputFields.
        EditText debitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        EditText debitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        EditText customerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);

        // Start validating
        EditText errorView = null; // The first view with an error

        // From account
        if (TextUtils.isEmpty(mBetalingsserviceData.getFromAccount())) {
            // Each failing check sets an error on its field, while errorView keeps the first field
            // that failed. Example: with debitor group and customer id empty, both show errors and
            // focus ends on debitor group.
            errorView = registerError(fromAccountView.getId(), errorView, R.string.payment_agreements_debitAccountNotDefined_error);
        } else if (isNew() && AccountService.getAccountById(mBetalingsserviceData.getFromAccount()) == null) {
            // The account must be known to AccountService only for a new agreement; an existing
            // agreement may point to an account missing from that list.
            errorView = registerError(fromAccountView.getId(), errorView, R.string.payment_agreements_debitAccountCantTransferFrom_error);
        }
        // Debitor id
        if (TextUtils.isEmpty(mBetalingsserviceData.getDebitorId())) {
            errorView = registerError(debitorIdView.getId(), errorView, R.string.payment_agreements_debitorId_error);
        }
        // Debitor group
        if (TextUtils.isEmpty(mBetalingsserviceData.getDebitorGroup())) {
            errorView = registerError(debitorGroupView.getId(), errorView, R.string.payment_agreements_debitorGroup_error);
        }
        // Customer id
        if (TextUtils.isEmpty(mBetalingsserviceData.getCustomerId())) {
            errorView = registerError(customerIdView.getId(), errorView, R.string.payment_agreements_customerNumber_error);
        }

        if (errorView != null) {
            // There was an error. Move the focus to the first field with an error.
            showError(errorView);
        }
        // Returns true when at least one check failed, which aborts the save in the toolbar
        // listener.
        return errorView != null;
    }

    /**
     * Set the error on the view by the given id.
     *
     * @param id   The id of the view which contains an error
     * @param list The first view with an error found so far, or {@code null}
     * @return The first view with an error: {@code list} if it was set, otherwise the view by the given id.
     */
    private EditText registerError(int id, EditText list, int errorMessageResource) {
        // Focus is requested on every errored field as it is registered, but showError later moves
        // focus back to the first one.
        EditText errorView = setErrorOnTextView(id, errorMessageResource);
        if (list == null) {
            list = errorView;
        }
        return list;
    }

    private EditText setErrorOnTextView(int id, int errorMessageId) {
        // Uses getView(), so this works only while the fragment's view exists.
        EditText errorView = (EditText) getView().findViewById(id);
        errorView.requestFocus();
        errorView.setError(getString(errorMessageId));
        return errorView;
    }

    private void showError(EditText errorView) {
        // In touch mode a view takes focus only while it is focusable in touch mode, so this is
        // enabled just for the requestFocus. It is turned off again so later taps reach the click
        // listener rather than only taking focus.
        errorView.setFocusableInTouchMode(true);
        errorView.requestFocus();
        errorView.setFocusableInTouchMode(false);
    }

    // Remove all the errors from the view
    private void removeAllErrors() {
        EditText fromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        EditText debitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        EditText debitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        EditText customerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);

        // Clears the error text on all four fields.
        fromAccountView.setError(null);
        debitorIdView.setError(null);
        debitorGroupView.setError(null);
        customerIdView.setError(null);

        // Also drops their focus, so a new validation run starts with no field focused.
        fromAccountView.clearFocus();
        debitorIdView.clearFocus();
        debitorGroupView.clearFocus();
        customerIdView.clearFocus();
    }

    // Remove the error from the view
    private void removeError(EditText view) {
        // Used before opening a field's input screen, so a stale error and focus do not remain on
        // that field.
        view.setError(null);
        view.clearFocus();
    }

    /*
     * Helper methods
     */
    private boolean isNew() {
        // An object without an entity key is treated as new: save creates instead of updates, all
        // fields stay editable and the account lookup check applies.
        return mBetalingsserviceData.getEntityKey() == null;
    }
}
