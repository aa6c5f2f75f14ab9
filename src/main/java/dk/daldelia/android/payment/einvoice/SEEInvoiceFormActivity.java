/*
 * Shows a form for paying one e-invoice and handles editing its fields. A form fragment is created
 * from the EInvoice in the launcher intent and reports the loaded details through onDetailsLoaded.
 * Tapping a field opens an input fragment (account, amount or note) over the form. Each input
 * result is written into the shared mEInvoiceDetails, the input is closed, and the form is redrawn
 * from those details. The details are saved in the instance state, and the fragments are found
 * again by tag, so edits and an open input survive activity recreation.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.form.AmountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.FromAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.TextFormInputFragment;

import org.joda.time.LocalDate;

public class SEEInvoiceFormActivity extends AbstractSEEInvoiceActivity implements SEEInvoiceFormFragment.Callback,
        FromAccountFormInputFragment.Callback,
        AmountFormInputFragment.Callback,
        TextFormInputFragment.Callback
{
    /**
     * Intent extra holding the EInvoice; it is read only when no form fragment exists yet.
     */
    private static final String DATA_EINVOICE = SEEInvoiceFormActivity.class.getName() + "DATA_EINVOICE";
    /**
     * Bundle key for the working details, saved so edits survive recreation.
     */
    private static final String DATA_EINVOICE_DETAILS = SEEInvoiceFormActivity.class.getName() + "DATA_EINVOICE_DETAILS";

    private static final String TAG_EINVOICE_FRAGMENT = SEEInvoiceFormActivity.class.getName() + "TAG_EINVOICE_FRAGMENT";
    /**
     * Tag of the input fragment opened over the form; lookups use whichever fragment the manager
     * returns for this tag.
     */
    private static final String TAG_ACTIVE_FRAGMENT = SEEInvoiceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    private SEEInvoiceFormFragment mEInvoiceFormFragment;
    /**
     * Working copy of the invoice details, set by onDetailsLoaded or restored from state. The edit
     * handlers dereference it, so they rely on the details having been loaded first.
     */
    private EInvoiceSE mEInvoiceDetails;

    public static Intent getLauncherIntent(Context context, EInvoice item)
    {
        Intent intent = new Intent(context, SEEInvoiceFormActivity.class);
        intent.putExtra(DATA_EINVOICE, item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // super.onCreate has already restored any fragments, so they are looked up by tag rather
        // than created again, and the subtitle is set back to the open input's title.
        mEInvoiceFormFragment = (SEEInvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);
        AbstractFormInputFragment activeFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (activeFragment != null)
        {
            getSupportActionBar().setSubtitle(activeFragment.getTitle());
        }
        if (savedInstanceState != null)
        {
            mEInvoiceDetails = (EInvoiceSE) savedInstanceState.getSerializable(DATA_EINVOICE_DETAILS);
        }
        // A new form fragment is built only on first start, seeded with the EInvoice from the
        // launcher intent.
        if (mEInvoiceFormFragment == null)
        {
            if (getIntent().getSerializableExtra(DATA_EINVOICE) != null)
            {
                mEInvoiceFormFragment = SEEInvoiceFormFragment.newInstance((EInvoice) getIntent().getSerializableExtra(DATA_EINVOICE));
            }
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), mEInvoiceFormFragment, TAG_EINVOICE_FRAGMENT).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_EINVOICE_DETAILS, mEInvoiceDetails);
    }

    @Override
    public void errorDismissed(int dialogId, int button)
    {
        // Only dialog id 222 finishes the activity; dismissing any other dialog leaves the screen
        // open.
        if (dialogId == 222) finish();
    }

    @Override
    public void onDetailsLoaded(EInvoiceSE details)
    {
        mEInvoiceDetails = details;
        refreshFormFragment();
    }

    @Override
    public void onAccountClicked(AccountImpl account)
    {
        // A null account opens the picker with an empty id instead of null.
        applyFragment(FromAccountFormInputFragment.newInstance(account == null ? "" : account.getId()));
    }

    @Override
    public void onAmountClicked(Amount amount)
    {
        // The amount input is given the debtor account looked up by the id in the loaded details.
        applyFragment(AmountFormInputFragment.newInstance(amount.getValue(), AccountService.getAccountById(mEInvoiceDetails.getDebtorResource().getId()), true));
    }

    @Override
    public void onNoteClicked(String value)
    {
        applyFragment(TextFormInputFragment.newInstance(value, getString(R.string.form_text_placeholder), 30, true, null));
    }

    @Override
    public void onFromAccountSelected(AccountImpl account)
    {
        // Each finished input follows the same order: write into the details, close the input so
        // the form shows again, then push the details to the form.
        mEInvoiceDetails.getDebtorResource().setId(account.getId());
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onDefaultAccountSet(String accountId)
    {
        // Unlike the picker result, this leaves any open input in place and only refreshes the
        // form.
        mEInvoiceDetails.getDebtorResource().setId(accountId);
        refreshFormFragment();
    }

    @Override
    public void onAmountSet(long amount, boolean blinkNumericValueWhenLoaded)
    {
        mEInvoiceDetails.setAmount(new Amount(amount));
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onDateSelected(LocalDate date)
    {
        mEInvoiceDetails.setPaymentDate(date);
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String value, String dialogTag)
    {
        mEInvoiceDetails.getDebtorResource().setMessage(value);
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onEInvoicePaid()
    {
        DefaultToast.showLongToast(getString(R.string.einvoice_paid_confirmation_label));
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onCancelled()
    {
        closeActiveFragment();
    }


    /**
     * The input shares the form's container. The form is hidden rather than removed, so it keeps
     * its state. No back-stack entry is added, which is why onBackPressed removes the input by
     * hand.
     */
    private void applyFragment(AbstractFormInputFragment fragment)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mEInvoiceFormFragment);
        ft.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        ft.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed()
    {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // The contains check counts only a fragment the manager still holds as open; otherwise
        // back falls through to the default behaviour.
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment))
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(activeFragment);
            ft.show(mEInvoiceFormFragment);
            ft.commit();
            getSupportActionBar().setSubtitle("");
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Same steps as the first branch of the back handler, but it does nothing when no input is
     * open instead of leaving the screen.
     */
    private void closeActiveFragment()
    {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment))
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(activeFragment);
            ft.show(mEInvoiceFormFragment);
            ft.commit();
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Looks the form fragment up by tag instead of using the field, so it reaches the instance the
     * manager currently holds.
     */
    private void refreshFormFragment()
    {
        ((SEEInvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT)).updateView(mEInvoiceDetails);
    }

}
