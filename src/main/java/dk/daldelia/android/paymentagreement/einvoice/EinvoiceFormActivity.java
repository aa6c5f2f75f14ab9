/*
 * Hosts an agreement form fragment and, on top of it, at most one input fragment at a time for
 * editing the phone number or email address. The State taken from the payment-agreements
 * configuration chooses which form fragment class is created; NOState creates
 * EinvoiceFormNOFragment. mEInvoice is the shared model. It is restored from saved state, else
 * taken from the intent extra, else created empty. Input fragments report back through onNumberSet
 * or onTextSet, which write the value into mEInvoice, remove the input fragment and push the
 * object to the form through updateView. When the form reports a successful update, the activity
 * returns RESULT_OK with agreement type "EINVOICE" and finishes.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.NumberFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;

public class EinvoiceFormActivity extends AbstractSignActivity implements AbstractEinvoiceFormFragment.Callback, NumberFormInputFragment.Callback, TextFormInputFragment.Callback {

    /**
     * The same key is used for the launcher intent extra and for the saved-instance bundle.
     */
    private static final String DATA_EINVOICE_OBJECT = EinvoiceFormActivity.class.getName() + "DATA_EINVOICE_OBJECT";
    /**
     * Both tags point into the main content frame. The form fragment sits under
     * TAG_EINVOICE_FRAGMENT, and the input fragment is added over it under TAG_ACTIVE_FRAGMENT.
     */
    private static final String TAG_EINVOICE_FRAGMENT = EinvoiceFormActivity.class.getName() + "TAG_EINVOICE_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = EinvoiceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";
    /**
     * These tags are passed to the input fragments and come back in onNumberSet and onTextSet,
     * where they identify which field of mEInvoice to set.
     */
    private static final String FIELD_PHONE_NUMBER = "FIELD_PHONE_NUMBER";
    private static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
    public static final int REQUEST_CODE_EINVOICE_FORM = 700;

    private ValueObjectEinvoice mEInvoice;
    /**
     * Read from the configuration on every onCreate; it decides which form fragment implementation
     * is created.
     */
    private State mState;

    public static Intent getLauncherIntent(Context context, ValueObjectEinvoice einvoice) {
        Intent intent = new Intent(context, EinvoiceFormActivity.class);
        intent.putExtra(DATA_EINVOICE_OBJECT, einvoice);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getEinvoiceFormState();
        // After recreation the fragment manager has already restored both fragments. Looking them
        // up by tag lets the activity reuse them instead of adding duplicates.
        AbstractEinvoiceFormFragment mEInvoiceFormFragment = (AbstractEinvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);
        AbstractFormInputFragment formInputFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Restores the subtitle when an input fragment was open at the time of recreation.
        if (formInputFragment != null) {
            getSupportActionBar().setSubtitle(formInputFragment.getTitle());
        }
        // Saved state takes precedence over the intent extra because it holds edits made since
        // launch.
        if (savedInstanceState != null) {
            mEInvoice = (ValueObjectEinvoice) savedInstanceState.getSerializable(DATA_EINVOICE_OBJECT);
        } else if (getIntent().getSerializableExtra(DATA_EINVOICE_OBJECT) != null) {
            mEInvoice = (ValueObjectEinvoice) getIntent().getSerializableExtra(DATA_EINVOICE_OBJECT);
        }
        // A form fragment is created only when none was restored. Without an incoming object, an
        // empty ValueObjectEinvoice is created and the form is built through the no-argument
        // factory.
        if (mEInvoiceFormFragment == null) {
            if (mEInvoice != null) {
                mEInvoiceFormFragment = mState.formFragmentInstance(mEInvoice);
            } else {
                mEInvoice = new ValueObjectEinvoice();
                mEInvoiceFormFragment = mState.formFragmentInstance();
            }
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), mEInvoiceFormFragment, TAG_EINVOICE_FRAGMENT).commit();
        }

        // The creditor name replaces the title only for the NO form and only when it is non-null.
        // Otherwise the title from getTitleId is kept.
        if (mEInvoiceFormFragment != null && mEInvoiceFormFragment instanceof EinvoiceFormNOFragment) {
            if (mEInvoiceFormFragment != null && mEInvoice.getCreditorName() != null) {
                setTitle(mEInvoice.getCreditorName());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving mEInvoice keeps phone and email edits across recreation, since onCreate reads
        // this bundle before the intent.
        outState.putSerializable(DATA_EINVOICE_OBJECT, mEInvoice);
    }

    @Override
    public void onPhoneNumberClicked(String currentPhoneNumber) {
        // Opens a number input fragment preset with the current phone number. Its
        // FIELD_PHONE_NUMBER tag is passed back to onNumberSet.
        applyFragment(NumberFormInputFragment.newInstance(currentPhoneNumber, 20, FIELD_PHONE_NUMBER));
    }

    @Override
    public void onEmailAddressClicked(String emailAddress) {
        applyFragment(TextFormInputFragment.newInstance(emailAddress, "e-mail address", 50, true, FIELD_EMAIL_ADDRESS));
    }

    @Override
    public void onNumberSet(String number, String tag) {
        // An unrecognised tag leaves mEInvoice unchanged, but the input fragment is still closed
        // and the form refreshed.
        switch (tag) {
            case FIELD_PHONE_NUMBER:
                mEInvoice.setPhone(number);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String tag) {
        switch (tag) {
            case FIELD_EMAIL_ADDRESS:
                mEInvoice.setEmail(text);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    /**
     * Shows the server's message, returns RESULT_OK with agreement type "EINVOICE" to the caller,
     * and closes the activity.
     */
    @Override
    public void onEinvoiceUpdated(String message) {
        DefaultToast.showLongToast(message);
        Intent result = new Intent();
        result.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "EINVOICE");
        setResult(Activity.RESULT_OK, result);

        finish();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;

    }

    @Override
    public void onCancelled() {
        // Cancelling closes the input fragment and leaves mEInvoice unchanged.
        closeActiveFragment();
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_einvoice_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * The input fragment is added over the form rather than replacing it, so the form fragment and
     * its views stay in place. No back-stack entry is created, so back navigation is handled in
     * onBackPressed.
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        ft.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());

    }

    @Override
    public void onBackPressed() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // If an input fragment is open, back hides the soft keyboard and closes only that
        // fragment. Otherwise the default back behaviour runs.
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
            closeActiveFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when no input fragment is present. Otherwise it removes the fragment and clears
     * the subtitle that applyFragment set.
     */
    private void closeActiveFragment() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(activeFragment);
            ft.commit();
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Pushes the current mEInvoice into the form fragment added in onCreate, so the form shows the
     * value just entered.
     */
    private void refreshFormFragment() {
        AbstractEinvoiceFormFragment fragment = (AbstractEinvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);
        fragment.updateView(mEInvoice);
    }

    /**
     * Strategy for choosing the form variant. The no-argument method serves a new agreement, and
     * the other builds the form around an existing one.
     */
    public interface State {
        AbstractEinvoiceFormFragment formFragmentInstance();
        AbstractEinvoiceFormFragment formFragmentInstance(ValueObjectEinvoice einvoice);
    }

    public static class NOState implements State {
        @Override
        public AbstractEinvoiceFormFragment formFragmentInstance() {
            return EinvoiceFormNOFragment.newInstance();
        }

        @Override
        public AbstractEinvoiceFormFragment formFragmentInstance(ValueObjectEinvoice einvoice) {
            return EinvoiceFormNOFragment.newInstance(einvoice);
        }
    }
}
