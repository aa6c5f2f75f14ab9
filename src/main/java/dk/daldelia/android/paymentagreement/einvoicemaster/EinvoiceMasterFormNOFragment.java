/*
 * Shows the phone and email notification fields of an eInvoice master and saves them through
 * EInvoiceService. The mode and the object come from the arguments built by fillWithArguments. The
 * fields are not edited in place: a click asks the hosting activity, through mListener, to open an
 * input overlay, and the activity writes the value into its object and calls updateView. In create
 * mode the fragment first asks for customer data to prefill the fields. Tapping save calls the
 * create or the update request, chosen by mMode, and the isRunning check lets only one request
 * start at a time.
 */
package dk.daldelia.android.paymentagreement.einvoicemaster;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.CustomerData;
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

/**
 * Fragment for showing form content for creation/editing of a custom eInvoice master.
 */
public class EinvoiceMasterFormNOFragment extends AbstractEinvoiceMasterFormFragment implements GenericEditTextWatcher.Callback {

    /**
     * Used only to tag the log line for an unknown mode on save.
     */
    private static final String TAG = EinvoiceMasterFormNOFragment.class.getSimpleName() + "_TAG";

    // fields
    private int mMode;

    /**
     * Holds the save item's enabled state so setupBottomToolbar can apply it when it inflates the
     * menu; only enableSaveButton assigns it, and always to true.
     */
    private boolean mSaveEnabled;

    private EditText mPhoneNumberView;
    private EditText mEmailAddressView;

    /**
     * The object shown and sent on save; it is filled from the arguments on first setup and
     * replaced by every updateView call.
     */
    private ValueObjectEinvoiceMaster mEInvoiceMaster;

    /**
     * Create mode: the arguments hold a new empty ValueObjectEinvoiceMaster together with
     * CREATE_MODE.
     */
    static EinvoiceMasterFormNOFragment newInstance() {
        EinvoiceMasterFormNOFragment fragment = new EinvoiceMasterFormNOFragment();
        Bundle data = fillWithArguments();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Update mode: the arguments hold the given object together with UPDATE_MODE.
     */
    static EinvoiceMasterFormNOFragment newInstance(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        EinvoiceMasterFormNOFragment fragment = new EinvoiceMasterFormNOFragment();
        Bundle data = fillWithArguments(_eInvoiceMaster);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor, so all state has to come from
     * the arguments.
     */
    public EinvoiceMasterFormNOFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_einvoice_master_form_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle _savedInstanceState) {
        // Views exist from this point, so findViewById works. setupInputFields must run before
        // setupTextWatchers, because the watchers attach to the EditText fields it assigns.
        super.onActivityCreated(_savedInstanceState);

        // restore initial contents
        mMode = getArguments().getInt(DATA_EINVOICE_MASTER_MODE);
        // Once the object is set, it is kept, so a later run of this method does not bring back
        // the argument copy.
        if (mEInvoiceMaster == null) {
            mEInvoiceMaster = (ValueObjectEinvoiceMaster) getArguments().getSerializable(DATA_EINVOICE_MASTER);
        }

        // setup
        setupBottomToolbar();
        setupInputFields();
        setupTexts();
        setupTextWatchers();
        enableSaveButton();

        // in create mode prefill with default values from customer data
        if (mMode == CREATE_MODE) {
            // The fields are filled in done() after the customer data arrives, not here.
            loadDefaultValues();
        } else {
            updateView(mEInvoiceMaster);
        }

    }

    /**
     * Used to update view with the contents of the given eInvoice master object.
     *
     * @param _eInvoiceMaster eInvoice object which values are used to populate views on fragment
     */
    @Override
    public void updateView(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        // This assigns the object even when it is null. Text is set only when a notification
        // exists; otherwise the fields keep their old text.
        mEInvoiceMaster = _eInvoiceMaster;
        if (mEInvoiceMaster != null &&
                mEInvoiceMaster.getNotification() != null) {
            ((TextView) findViewById(R.id.einvoice_phone)).setText(mEInvoiceMaster.getNotification().getPhoneNumber());
            ((TextView) findViewById(R.id.einvoice_email)).setText(mEInvoiceMaster.getNotification().getEmailAddress());
        }
    }

    /**
     * Load customer data and use data to set default values
     */
    private void loadDefaultValues() {

        // OK to start new service request
        if (isRunning()) {
            // Returns while a request is in flight, so a second tap does not start a parallel
            // request; done() calls stopped() afterwards.
            return;
        }
        // The progress indicator stays visible until done() hides it.
        showProgressIndicator();
        // setup call back, request customer data and wait for response
        EInvoiceService.getCustomerData(new AbstractResponseListener<CustomerData>(EinvoiceMasterFormNOFragment.this) {

            @Override
            public void success(final CustomerData _customerData) {
                // A null result leaves the object as it is, with no notification added.
                if (_customerData != null) {
                    // update eInvoice master data object with prefill values
                    mEInvoiceMaster.setNotification(new Notification());
                    // The new Notification replaces any notification the object already had.
                    mEInvoiceMaster.getNotification().setEmailAddress(_customerData.getEmailAddress());
                    mEInvoiceMaster.getNotification().setPhoneNumber(_customerData.getPhoneNumber());

                    // After this call the activity holds this same object, so its later
                    // onNumberSet and onTextSet write into it.
                    mListener.onEinvoiceMasterUpdated(mEInvoiceMaster);
                }
            }

            @Override
            public void done() {
                // Runs whether or not success ran, so the fields show whatever the object holds.
                updateView(mEInvoiceMaster);
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Create an eInvoice master agreement
     *
     * @param _eInvoiceMaster object to store agreement in
     */
    private void createEinvoiceMaster(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        // OK to start new service request
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        // setup call back, send request and wait for response
        EInvoiceService.createEinvoiceMasterAgreement(new AbstractTransactionResponseListener(EinvoiceMasterFormNOFragment.this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(final StatusMessage _statusMessage) {
                // The activity shows this text as a toast, sets RESULT_OK and finishes.
                mListener.onEinvoiceMasterUpdated(_statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, _eInvoiceMaster);
    }

    /**
     * Update an eInvoice master agreement
     *
     * @param _eInvoiceMaster eInvoice object updated
     */
    private void updateEinvoiceMaster(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        // OK to start new service request
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        // setup call back, send request and wait for response
        EInvoiceService.updateEinvoiceMasterAgreement(new AbstractTransactionResponseListener(EinvoiceMasterFormNOFragment.this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(final StatusMessage _statusMessage) {
                // Same handling as after a create: the activity shows the message and finishes.
                mListener.onEinvoiceMasterUpdated(_statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, _eInvoiceMaster);
    }

    /**
     * Setup bottom bar with buttons
     */
    private void setupBottomToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_einvoice_master_bottom_toolbar);
        // fix state
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        if (mMode == CREATE_MODE) {
            MenuItem save = toolbar.getMenu().findItem(R.id.action_save);
            // In create mode the save item gets the create label; in update mode it keeps the
            // title from the menu resource.
            save.setTitle(R.string.payment_agreements_einvoicemaster_create_action_button);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // EDIT ACTIONS
                if (menuItem.getItemId() == R.id.action_save) {
                    if (!hasErrors()) {
                        // Create or update is chosen by mMode; any other value only logs an error
                        // and sends nothing.
                        switch (mMode) {
                            case CREATE_MODE:
                                createEinvoiceMaster(mEInvoiceMaster);
                                break;
                            case UPDATE_MODE:
                                updateEinvoiceMaster(mEInvoiceMaster);
                                break;
                            default:
                                Log.e(TAG, "Unknown mode when saving eInvoiceMaster!");
                        }
                    }
                }
                // Returns true for every item, so every click is taken as handled.
                return true;
            }
        });
    }

    /**
     * Enable save button on bottom bar
     */
    private void enableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // When the toolbar is not found, neither the flag nor the item changes.
        if (toolbar != null) {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            menuItem.setEnabled(true);
        }
    }

    /**
     * Prepare clickable input fields for notifications
     */
    private void setupInputFields() {
        // notifications
        mPhoneNumberView = (EditText) findViewById(R.id.einvoice_phone);
        // TYPE_NULL keeps the soft keyboard from opening; entry goes through the overlay the click
        // opens.
        mPhoneNumberView.setInputType(InputType.TYPE_NULL);
        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                // clicked - force edit of input field
                removeError(mPhoneNumberView);
                // Passes null when there is no notification yet, so the overlay starts empty.
                mListener.onPhoneNumberClicked(mEInvoiceMaster.getNotification() != null ? mEInvoiceMaster.getNotification().getPhoneNumber() : null);
            }
        });
        mEmailAddressView = (EditText) findViewById(R.id.einvoice_email);
        mEmailAddressView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                // clicked - force edit of input field
                removeError(mEmailAddressView);
                // The email overlay opens with the current address, or with null when there is no
                // notification.
                mListener.onEmailAddressClicked(mEInvoiceMaster.getNotification() != null ? mEInvoiceMaster.getNotification().getEmailAddress() : null);
            }
        });
    }

    @Override
    public void onEditTextChanged() {
        // Called on every text change, including the text set by updateView, so the save button is
        // enabled again.
        enableSaveButton();
    }

    private void setupTexts() {
        // One of the two texts is shown per mode; any other mode value shows neither.
        switch (mMode) {
            case CREATE_MODE:
                findViewById(R.id.createText).setVisibility(View.VISIBLE);
                break;
            case UPDATE_MODE:
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Ensure text fields are watched for changes
     */
    private void setupTextWatchers() {
        // Each watcher calls onEditTextChanged on this fragment.
        mPhoneNumberView.addTextChangedListener(new GenericEditTextWatcher(this, mPhoneNumberView));
        mEmailAddressView.addTextChangedListener(new GenericEditTextWatcher(this, mEmailAddressView));
    }

    public boolean hasErrors() {
        // Clears the error marks and focus on both fields, then returns false, so a tap on save
        // goes on to the request.
        removeAllErrors();

        // no errors - return fine
        return false;
    }

    /**
     * Marks the field and returns the first field to take focus: with _focusView null, the field
     * just marked is returned; otherwise _focusView stays.
     */
    private EditText registerError(final int _resourceId, EditText _focusView, final int _errorResourceId) {
        EditText errorView = setErrorOnTextView(_resourceId, _errorResourceId);
        return _focusView == null ? errorView : _focusView;
    }

    private EditText setErrorOnTextView(final int _resourceId, final int _errorResourceId) {
        // getView() must be non-null here, so the view must already be created.
        EditText tv = (EditText) getView().findViewById(_resourceId);
        tv.requestFocus();
        tv.setError(getString(_errorResourceId));
        return tv;
    }

    private void showError(EditText _editText) {
        // In touch mode, requestFocus does nothing on a view that can't take focus in touch mode.
        // Turning that on briefly lets the focus land, and turning it off again keeps taps as
        // plain clicks.
        _editText.setFocusableInTouchMode(true);
        _editText.requestFocus();
        _editText.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        mPhoneNumberView.setError(null);
        mEmailAddressView.setError(null);
        // Clearing focus as well as the error messages leaves no field looking active after the
        // check.
        mPhoneNumberView.clearFocus();
        mEmailAddressView.clearFocus();
    }

    private void removeError(EditText _view) {
        // Runs before the overlay opens, so an old error mark does not stay on the field.
        _view.setError(null);
        _view.clearFocus();
    }
}
