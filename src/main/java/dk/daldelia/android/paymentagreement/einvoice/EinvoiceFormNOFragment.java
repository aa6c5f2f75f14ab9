/*
 * A form fragment that shows the phone number and email address of an agreement and saves them
 * through EInvoiceService.updateEinvoiceAgreement. Both fields accept no typing. Tapping one asks
 * the host (mListener) to open an input fragment, and the host later calls updateView with the
 * changed object. Text watchers added after the first fill enable the save button once a field
 * changes. A save click first checks that both fields are non-empty, then sends mEInvoice, and on
 * success reports the server's message through onEinvoiceUpdated.
 */
package dk.daldelia.android.paymentagreement.einvoice;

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
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

public class EinvoiceFormNOFragment extends AbstractEinvoiceFormFragment implements GenericEditTextWatcher.Callback {

    private EditText mPhoneNumberView;
    private EditText mEmailAddressView;
    private ValueObjectEinvoice mEInvoice;
    /**
     * Starts false, so save stays disabled until a field changes. setupBottomToolbar reapplies the
     * flag whenever the view is rebuilt.
     */
    private boolean mSaveEnabled;

    static EinvoiceFormNOFragment newInstance() {
        EinvoiceFormNOFragment fragment = new EinvoiceFormNOFragment();
        fragment.setArguments(fillWithArguments());
        return fragment;
    }

    static EinvoiceFormNOFragment newInstance(ValueObjectEinvoice einvoice) {
        EinvoiceFormNOFragment fragment = new EinvoiceFormNOFragment();
        fragment.setArguments(fillWithArguments(einvoice));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_einvoice_form_no_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the arguments only when no object is held yet, so an object set earlier through
        // updateView is not overwritten by the original argument copy.
        if (mEInvoice == null) {
            mEInvoice = (ValueObjectEinvoice) getArguments().getSerializable(DATA_EINVOICE);
        }
        setupBottomToolbar();
        setupInputFields();

        // The fields are filled before the watchers are attached, so this initial setText does not
        // call onEditTextChanged or enable save.
        updateView(mEInvoice);
        setupTextWatchers();
    }

    @Override
    public void updateView(ValueObjectEinvoice einvoice) {
        // Replacing mEInvoice means a later save sends the object the host passed in. Once the
        // watchers exist, these setText calls enable the save button.
        mEInvoice = einvoice;
        ((TextView) findViewById(R.id.einvoice_phone)).setText(einvoice.getPhone());
        ((TextView) findViewById(R.id.einvoice_email)).setText(einvoice.getEmail());
    }

    private void updateEinvoice(final ValueObjectEinvoice eInvoice) {
        // Prevents a second update request while one is still in flight, for example after a
        // double tap on save.
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        EInvoiceService.updateEinvoiceAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void success(StatusMessage response) {
                // The host shows this message, sets the result and finishes.
                mListener.onEinvoiceUpdated(response.getStatusMsg());
            }

            @Override
            public void done() {
                // stopped() clears the running state so a later save click can send again.
                stopped();
                hideProgressIndicator();
            }
        }, eInvoice);
    }

    private void setupBottomToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_einvoice_bottom_toolbar);
        // Applies the stored flag. On first creation it is false and save starts disabled.
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is always consumed. An update is sent only for the save item, and only
                // when hasErrors finds both fields filled.
                if (item.getItemId() == R.id.action_save && !hasErrors()) {
                    updateEinvoice(mEInvoice);
                }
                return true;
            }
        });
    }

    private void enableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // Skips silently when the toolbar is not found; otherwise both the flag and the menu item
        // are set.
        if (toolbar != null) {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            menuItem.setEnabled(true);
        }
    }

    private void setupInputFields() {

        mPhoneNumberView = (EditText) findViewById(R.id.einvoice_phone);
        // TYPE_NULL keeps the soft keyboard from editing the field directly. Changes arrive only
        // through the input fragment opened by the click.
        mPhoneNumberView.setInputType(InputType.TYPE_NULL);
        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier validation error on the field before the host opens the input
                // fragment.
                removeError(mPhoneNumberView);
                mListener.onPhoneNumberClicked(mEInvoice.getPhone());
            }
        });

        mEmailAddressView = (EditText) findViewById(R.id.einvoice_email);
        mEmailAddressView.setInputType(InputType.TYPE_NULL);
        mEmailAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mEmailAddressView);
                mListener.onEmailAddressClicked(mEInvoice.getEmail());
            }
        });

    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }

    private void setupTextWatchers() {
        mPhoneNumberView.addTextChangedListener(new GenericEditTextWatcher(this, mPhoneNumberView));
        mEmailAddressView.addTextChangedListener(new GenericEditTextWatcher(this, mEmailAddressView));
    }

    /**
     * Clears old errors, marks each empty field, and moves focus to the first one marked. For
     * example, with an empty phone and email "x@y", only the phone gets an error, it takes focus,
     * and the method returns true.
     */
    public boolean hasErrors() {
        removeAllErrors();
        EditText firstFieldWrong = null;
        if (TextUtils.isEmpty(mEInvoice.getPhone())) {
            firstFieldWrong = registerError(mPhoneNumberView.getId(), firstFieldWrong, R.string.payment_agreements_phonenumber_error);
        }
        if (TextUtils.isEmpty(mEInvoice.getEmail())) {
            firstFieldWrong = registerError(mEmailAddressView.getId(), firstFieldWrong, R.string.payment_agreements_email_error);
        }
        if (firstFieldWrong != null) {
            showError(firstFieldWrong);
        }
        return firstFieldWrong != null;
    }

    /**
     * curField is replaced only while it is null, so with both fields empty the phone field stays
     * the one returned.
     */
    private EditText registerError(int id, EditText curField, int error) {
        EditText editText = setErrorOnTextView(id, error);
        if (curField == null) {
            curField = editText;
        }
        return curField;
    }

    private EditText setErrorOnTextView(int id, int error) {
        EditText editText = (EditText) getView().findViewById(id);
        // Each marked field takes focus in turn, which leaves the last one focused until showError
        // moves focus to the first.
        editText.requestFocus();
        editText.setError(getString(error));
        return editText;
    }

    private void showError(EditText firstFieldWrong) {
        // Focus in touch mode is allowed only for the requestFocus call, then turned off again, so
        // a later tap still reaches the click listener instead of just focusing the field.
        firstFieldWrong.setFocusableInTouchMode(true);
        firstFieldWrong.requestFocus();
        firstFieldWrong.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        // Clears errors and focus on both fields so a new validation run starts from a clean
        // state.
        mPhoneNumberView.setError(null);
        mEmailAddressView.setError(null);
        mPhoneNumberView.clearFocus();
        mEmailAddressView.clearFocus();
    }

    private void removeError(EditText view) {
        view.setError(null);
        view.clearFocus();
    }

}
