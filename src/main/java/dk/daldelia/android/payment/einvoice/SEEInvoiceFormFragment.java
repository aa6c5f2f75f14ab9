/*
 * Shows a form for paying one e-invoice: it loads the invoice's details in the background, fills
 * read-only fields for account, amount, payment date and note, and checks them before sending the
 * payment. Most user choices are not applied here but passed to the hosting activity through
 * Callback, which is expected to feed results back, for example through updateView. The form stays
 * invisible until a details request returns a non-null invoice. The field views are only set in
 * setupInputFields, so updateView and hasErrors rely on onActivityCreated having run first.
 * getDetails and payEInvoice share one running flag, so only one request runs at a time.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
import dk.daldelia.android.util.BankDaysHandler;

import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;

public class SEEInvoiceFormFragment extends AbstractTaskFragment implements DatePickerDialog.OnDateSetListener
{
/**
 * Request tag passed with the details listener so responses to this call can be told apart.
 */
protected static final int TAG_EINVOICE_GET_DETAILS = 222;
private static final String DIALOGUE_DATEPICKER = "DIALOGUE_DATEPICKER";
/**
 * Argument key prefixed with the class name so it is unique to this fragment's bundle.
 */
private static final String DATA_EINVOICE = SEEInvoiceFormFragment.class.getName() + "DATA_EINVOICE";
private Callback mListener;
/**
 * Null until details are first shown; onActivityCreated uses this to choose between fetching and
 * redrawing.
 */
private EInvoiceSE mEInvoiceDetails;
/**
 * Source account, looked up from the debtor id in updateView; null means no usable account, which
 * hasErrors reports.
 */
private AccountImpl mAccount;
private EditText mAccountView, mAmountView, mDateView, mNoteView;

/**
 * Implemented by the hosting activity, which onAttach casts to this type; the fragment reports
 * events and chosen values through it instead of updating its own state.
 */
protected interface Callback
{
    void onDetailsLoaded(EInvoiceSE eInvoice);

    void onEInvoicePaid();

    void onDownloadSpecificationPdf(EInvoiceSE eInvoiceDetails);

    void onDateSelected(LocalDate date);

    void onAmountClicked(Amount amount);

    void onAccountClicked(AccountImpl account);

    void onNoteClicked(String message);

    void onDefaultAccountSet(String accountId);
}

/**
 * The invoice goes into the arguments bundle so it survives fragment recreation; getEInvoice reads
 * it back.
 */
static SEEInvoiceFormFragment newInstance(EInvoice eInvoice)
{
    final Bundle arguments = new Bundle();
    arguments.putSerializable(DATA_EINVOICE, eInvoice);
    final SEEInvoiceFormFragment fragment = new SEEInvoiceFormFragment();
    fragment.setArguments(arguments);
    return fragment;
}

@Override
public void onAttach(final Activity activity)
{
    super.onAttach(activity);
    // Throws ClassCastException if the activity does not implement Callback.
    mListener = (Callback) activity;
}

@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
    final Bundle savedInstanceState)
{
    return inflater.inflate(R.layout.einvoice_form_fragment, container, false);
}

@Override
public void onActivityCreated(final Bundle savedInstanceState)
{
    super.onActivityCreated(savedInstanceState);
    setupBottomToolbar();
    setupInputFields();
    // On first creation nothing is loaded, so the form is hidden and fetched; if details are
    // already held, they are redrawn without a new request.
    if (mEInvoiceDetails == null)
    {
        findViewById(R.id.form).setVisibility(View.INVISIBLE);
        getDetails(getEInvoice());
    }
    else
    {
        updateView(mEInvoiceDetails);
    }
}

@Override
public void onDateSet(final DatePickerDialog view, final int year, final int monthOfYear,
    final int dayOfMonth)
{
    // Calendar.set takes a 0-based month, the same as the picker's monthOfYear, so no adjustment
    // is needed here.
    final Calendar calendar = Calendar.getInstance();
    calendar.set(year, monthOfYear, dayOfMonth);
    // The chosen date is handed to the listener, not written to the field.
    mListener.onDateSelected(LocalDate.fromCalendarFields(calendar));
}

public void updateView(EInvoiceSE eInvoice)
{
    mEInvoiceDetails = eInvoice;
    ((HeaderOneLine) findViewById(R.id.header)).setTextFirst(eInvoice.getCreditorResource().getCreditorName());

    // A debtor id already on the invoice takes priority; without one, the default payment account
    // id, if non-empty, is reported to the listener.
    if (eInvoice.getDebtorResource().getId() != null)
    {
        mAccount = AccountService.getAccountById(eInvoice.getDebtorResource().getId());
    }
    if (mAccount == null)
    {
        final String defaultAccountId = AccountService.getDefaultPaymentAccountId();
        if (!TextUtils.isEmpty(defaultAccountId))
        {
            mListener.onDefaultAccountSet(defaultAccountId);
        }
    }
    else
    {
        mAccountView.setText(mAccount.getOwnName());
    }
    this.mAmountView.setText(this.getBankConfiguration().formatAmount(eInvoice.getAmount(), false));

    // A past due date is replaced: today if it is a valid bank day, otherwise the handler's first
    // banking day, clamped to today at the earliest. The date field is then left for the listener
    // to fill via onDateSelected.
    if (eInvoice.getPaymentDate().isBefore(LocalDate.now()))
    {
        LocalDate nextBankDay;
        final BankDaysHandler bankDaysHandler = BankDayService.getBankDaysHandler();
        if (bankDaysHandler.isValid(LocalDate.now()))
        {
            nextBankDay = LocalDate.now();
        }
        else
        {
            nextBankDay = bankDaysHandler.getFirstBankingDay();
        }
        // Guards against the handler returning a day before today; in that case today is used.
        if (nextBankDay.isBefore(LocalDate.now()))
        {
            nextBankDay = LocalDate.now();
        }
        mListener.onDateSelected(nextBankDay);
    }
    else
    {
        mDateView.setText(getBankConfiguration().formatDate(eInvoice.getPaymentDate()));
    }
    mNoteView.setText(eInvoice.getDebtorResource().getMessage());
}

protected void getDetails(final EInvoice invoice)
{
    // Ignores the call while another request is in flight; running() marks the start and done()
    // resets it with stopped().
    if (isRunning())
    {
        return;
    }
    showProgressIndicator();
    running();

    EInvoiceService.getDetails(
        new AbstractResponseListener<EInvoiceSE>(SEEInvoiceFormFragment.this, TAG_EINVOICE_GET_DETAILS)
        {
            @Override
            public void success(final EInvoiceSE eInvoice)
            {
                // On a null result the form stays invisible and the listener is not called.
                if (eInvoice != null)
                {
                    findViewById(R.id.form).setVisibility(View.VISIBLE);
                    mListener.onDetailsLoaded(eInvoice);
                }
            }

            @Override
            public void done()
            {
                stopped();
                hideProgressIndicator();
            }
        }, invoice);
}

/**
 * Sends the payment with the OTP flow state for e-invoices; on success the listener is told the
 * invoice was paid.
 */
private void payEInvoice(EInvoiceSE eInvoiceDetails)
{
    if (isRunning())
    {
        return;
    }
    showProgressIndicator();
    running();

    EInvoiceService.payEInvoice(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.EINVOICE)
    {
        @Override
        public void success(final StatusMessage statusMessage)
        {
            mListener.onEInvoicePaid();
        }

        @Override
        public void done()
        {
            stopped();
            hideProgressIndicator();
        }
    }, eInvoiceDetails);
}

/**
 * Opens the picker at the invoice's payment date, with only the given days selectable. Joda months
 * run 1 to 12 and the picker's months 0 to 11, so March (3) is passed as 2.
 */
private void showDatePicker(Calendar[] selectedDays)
{
    final DatePickerDialog datePicker = DatePickerDialog.newInstance(this,
        mEInvoiceDetails.getPaymentDate().getYear(), mEInvoiceDetails.getPaymentDate().getMonthOfYear() - 1,
        mEInvoiceDetails.getPaymentDate().getDayOfMonth());
    datePicker.setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    datePicker.setSelectableDays(selectedDays);
    datePicker.setOkText(R.string.app_ok_action);
    datePicker.setCancelText(R.string.app_cancel_action);
    datePicker.show(getActivity().getSupportFragmentManager(), DIALOGUE_DATEPICKER);
}

/**
 * Converts the handler's banking-day list into the array form the picker's setSelectableDays
 * takes.
 */
private Calendar[] getBankingdays()
{
    final BankDaysHandler bankDayHandler = BankDayService.getBankDaysHandler();
    final List<Calendar> bankingDaysCalendar = bankDayHandler.getBankingDaysCalendar();
    return bankingDaysCalendar.toArray(new Calendar[bankingDaysCalendar.size()]);
}

private void setupBottomToolbar()
{
    Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
    bottomToolbar.setVisibility(View.VISIBLE);
    bottomToolbar.inflateMenu(R.menu.einvoice_bottom_toolbar);
    bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(final MenuItem item)
        {
            if (item.getItemId() == R.id.action_pay)
            {
                // Payment only starts once details exist and hasErrors finds nothing; hasErrors
                // also marks the invalid fields.
                if (mEInvoiceDetails != null && !hasErrors())
                {
                    payEInvoice(mEInvoiceDetails);
                }
            }
            return true;
        }
    });
}

private void setupInputFields()
{
    mAccountView = (EditText) findViewById(R.id.einvoice_accountid);
    // TYPE_NULL stops the keyboard from opening, so each field acts as a button whose click is
    // passed to the listener.
    mAccountView.setInputType(InputType.TYPE_NULL);
    mAccountView.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            removeError(mAccountView);
            mListener.onAccountClicked(mAccount);
        }
    });

    mAmountView = (EditText) findViewById(R.id.einvoice_amount);
    mAmountView.setInputType(InputType.TYPE_NULL);
    mAmountView.setOnClickListener(new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            removeError(mAmountView);
            mListener.onAmountClicked(mEInvoiceDetails.getAmount());
        }
    });

    mDateView = (EditText) findViewById(R.id.einvoice_date);
    mDateView.setInputType(InputType.TYPE_NULL);
    mDateView.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            removeError(mDateView);
            showDatePicker(getBankingdays());
        }
    });

    mNoteView = (EditText) findViewById(R.id.einvoice_note);
    mNoteView.setInputType(InputType.TYPE_NULL);
    mNoteView.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            removeError(mNoteView);
            mListener.onNoteClicked(mEInvoiceDetails.getDebtorResource().getMessage());
        }
    });

    findViewById(R.id.einvoice_specification).setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            mListener.onDownloadSpecificationPdf(mEInvoiceDetails);
        }
    });
}

/**
 * Clears old errors, then runs each check, marking each failing field. The first failing field is
 * kept and focused. If both amount checks fail, the later message replaces the earlier one on the
 * amount field. Returns true if any check failed.
 */
public boolean hasErrors()
{
    removeAllErrors();
    EditText viewWithError = null;

    // A missing debtor id means no account was chosen; an id with no matching account means it
    // cannot be paid from.
    if (mEInvoiceDetails.getDebtorResource() == null ||
        TextUtils.isEmpty(mEInvoiceDetails.getDebtorResource().getId()))
    {
        viewWithError = registerError(mAccountView.getId(), viewWithError, R.string.form_accountNotDefined_error);
    }
    else
    {
        if (mAccount == null)
        {
            viewWithError = registerError(mAccountView.getId(), viewWithError, R.string.form_accountCantTransferFrom_error);
        }
    }
    if (mEInvoiceDetails.getAmount() == null || mEInvoiceDetails.getAmount().getValue() <= 0)
    {
        viewWithError = registerError(mAmountView.getId(), viewWithError, R.string.form_amountTooSmall_error);
    }
    // Upper bound is decided by the session handler's validateAmount.
    if (mEInvoiceDetails.getAmount() != null && (!AbstractService.getSessionHandler().validateAmount(mEInvoiceDetails.getAmount().getValue())))
    {
        viewWithError = registerError(mAmountView.getId(), viewWithError, R.string.form_amountTooBig_error);
    }
    if (TextUtils.isEmpty(mEInvoiceDetails.getPaymentDate().toString()) ||
        mEInvoiceDetails.getPaymentDate().isBefore(LocalDate.now()))
    {
        viewWithError = registerError(mDateView.getId(), viewWithError, R.string.form_date_error);
    }
    if (viewWithError != null)
    {
        showError(viewWithError);
    }
    return (viewWithError != null);
}

/**
 * Always sets the error on the given view, but returns the view passed in when it is already set,
 * so the first error found wins.
 */
private EditText registerError(final int viewId, EditText viewWithError, final int errorId)
{
    final EditText textViewWithError = setErrorOnTextView(viewId, errorId);
    if (viewWithError == null) viewWithError = textViewWithError;
    return viewWithError;
}

private EditText setErrorOnTextView(final int viewId, final int errorId)
{
    final EditText view = (EditText) getView().findViewById(viewId);
    view.requestFocus();
    view.setError(getString(errorId));
    return view;
}

/**
 * The fields are not focusable in touch mode, so this is briefly switched on to let requestFocus
 * move to the field with the error.
 */
private void showError(EditText viewWithError)
{
    viewWithError.setFocusableInTouchMode(true);
    viewWithError.requestFocus();
    viewWithError.setFocusableInTouchMode(false);
}

private void removeAllErrors()
{
    mAccountView.setError(null);
    mAmountView.setError(null);
    mDateView.setError(null);
    mNoteView.setError(null);
    mAccountView.clearFocus();
    mAmountView.clearFocus();
    mDateView.clearFocus();
    mNoteView.clearFocus();
}

private void removeError(EditText view)
{
    view.setError(null);
    view.clearFocus();
}

private EInvoice getEInvoice()
{
    return (EInvoice) getArguments().getSerializable(DATA_EINVOICE);
}

}
