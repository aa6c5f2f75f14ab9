package dk.daldelia.android.paymentagreement.einvoicemaster;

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
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;

/**
 * Activity for eInvoice master form.
 */
public class EinvoiceMasterFormActivity extends AbstractSignActivity implements AbstractEinvoiceMasterFormFragment.Callback, NumberFormInputFragment.Callback, TextFormInputFragment.Callback {

    public final static int REQUEST_CODE_EINVOICE_MASTER_FORM = 700;
    private final static String FIELD_PHONE_NUMBER = "FIELD_PHONE_NUMBER";
    private final static String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";

    private static final String DATA_EINVOICE_MASTER_OBJECT = EinvoiceMasterFormActivity.class.getName() + "DATA_EINVOICE_MASTER_OBJECT";
    private static final String TAG_EINVOICE_MASTER_FRAGMENT = EinvoiceMasterFormActivity.class.getName() + "TAG_EINVOICE_MASTER_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = EinvoiceMasterFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    // fields
    private ValueObjectEinvoiceMaster mEInvoiceMaster;
    private State mState;

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_einvoicemaster_title;
    }

    /**
     * Get an Intent used to start the EinvoiceMasterFormActivity, with supplied parameters.
     *
     * @param _context context used to start Activity
     * @return Intent used to launch the Activity
     */
    public static Intent getLauncherIntent(final Context _context, final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        Intent intent = new Intent(_context, EinvoiceMasterFormActivity.class);
        intent.putExtra(DATA_EINVOICE_MASTER_OBJECT, _eInvoiceMaster);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        // The configured State decides which concrete form fragment is built below.
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getEinvoiceMasterFormState();

        // look up existing fragments
        AbstractEinvoiceMasterFormFragment mainContentFragment = (AbstractEinvoiceMasterFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_MASTER_FRAGMENT);
        // Fragments survive recreation under their tags. A restored overlay gets its subtitle set
        // again because the new action bar starts without one.
        AbstractFormInputFragment contentFormFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (contentFormFragment != null) {
            getSupportActionBar().setSubtitle(contentFormFragment.getTitle());
        }

        // Saved state wins over the launch intent, so edits made before recreation are not
        // replaced by the original extra.
        if (_savedInstanceState != null) {
            // restore initial contents
            mEInvoiceMaster = (ValueObjectEinvoiceMaster) _savedInstanceState.getSerializable(DATA_EINVOICE_MASTER_OBJECT);
        } else if (getIntent().getSerializableExtra(DATA_EINVOICE_MASTER_OBJECT) != null) {
            mEInvoiceMaster = (ValueObjectEinvoiceMaster) getIntent().getSerializableExtra(DATA_EINVOICE_MASTER_OBJECT);
        }

        // create a new instance of the main content fragment for this Activity
        if (mainContentFragment == null) {
            // This branch runs only when no fragment was restored. A non-null master gives update
            // mode. Otherwise create mode starts with an empty object. The fragment holds its own
            // object from its arguments until it reports one through onEinvoiceMasterUpdated.
            if (mEInvoiceMaster != null) {
                // create with data
                mainContentFragment = mState.formFragmentInstance(mEInvoiceMaster);
            } else {
                // create new
                mEInvoiceMaster = new ValueObjectEinvoiceMaster();
                mainContentFragment = mState.formFragmentInstance();
            }

            // start the main content fragment transaction
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), mainContentFragment, TAG_EINVOICE_MASTER_FRAGMENT)
                    .commit();
        }
        // if we have a meaningful name, then set it here.
        if (mainContentFragment != null &&
                mainContentFragment instanceof EinvoiceMasterFormNOFragment) {
            // The creditor name replaces the title only for the NO form. Other forms keep the
            // title from getTitleId.
            if (mainContentFragment != null && mEInvoiceMaster.getCreditorName() != null) {
                setTitle(mEInvoiceMaster.getCreditorName());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle _outstate) {
        // The master object is saved separately from fragment state so onCreate can rebuild
        // mEInvoiceMaster.
        super.onSaveInstanceState(_outstate);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate and onRestoreInstanceState if the process is killed and restarted by the run time.
        _outstate.putSerializable(DATA_EINVOICE_MASTER_OBJECT, mEInvoiceMaster);
    }

    @Override
    public void onPhoneNumberClicked(String _phoneNumber) {
        // The input fragment overlays the form. The entered value comes back through onNumberSet.
        applyFragment(NumberFormInputFragment.newInstance(_phoneNumber, 20, FIELD_PHONE_NUMBER));
    }

    @Override
    public void onEmailAddressClicked(String _emailAddress) {
        // The entered value comes back through onTextSet.
        applyFragment(TextFormInputFragment.newInstance(_emailAddress, getString(R.string.payment_agreements_einvoicemaster_create_contact_email_label), 50, true, FIELD_EMAIL_ADDRESS));
    }

    @Override
    public void onNumberSet(final String _number, final String _field) {
        // The notification can still be null, for example in create mode before prefill has
        // returned. It is created so the setter has a target.
        if (mEInvoiceMaster.getNotification() == null) {
            mEInvoiceMaster.setNotification(new Notification());
        }
        mEInvoiceMaster.getNotification().setPhoneNumber(_number);
        // The overlay is removed first. The main form then redraws from mEInvoiceMaster, which now
        // holds the entered value.
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(final String _text, final String _field) {
        // Same null handling as onNumberSet.
        if (mEInvoiceMaster.getNotification() == null) {
            mEInvoiceMaster.setNotification(new Notification());
        }
        mEInvoiceMaster.getNotification().setEmailAddress(_text);
        closeActiveFragment();
        refreshFormFragment();
    }

    /**
     * Keeps the activity's object in step with the fragment. This is what onSaveInstanceState
     * stores and what refreshFormFragment pushes back into the form.
     */
    @Override
    public void onEinvoiceMasterUpdated(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
        mEInvoiceMaster = _eInvoiceMaster;
    }

    @Override
    public void onEinvoiceMasterUpdated(String statusMessage) {
        // show user message
        DefaultToast.showLongToast(statusMessage);
        // Send a setResult()
        Intent intent = new Intent();
        // Tells the calling screen which agreement type changed, together with RESULT_OK.
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "EINVOICE_MASTER");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled() {
        closeActiveFragment();
    }

    /**
     * Add a new fragment to the Activity which will overlay (and take focus) from main Activity fragment
     *
     * @param _fragment fragment to overlay the main Activity fragment
     */
    private void applyFragment(final AbstractFormInputFragment _fragment) {
        // The overlay is added rather than replacing the form, so the form stays underneath. The
        // tag lets closeActiveFragment and onBackPressed find it.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(getMainContentFrameResourceId(), _fragment, TAG_ACTIVE_FRAGMENT);
        fragmentTransaction.commit();
        getSupportActionBar().setSubtitle(_fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        Fragment contentFormFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Back closes the overlay only while it is among the manager's current fragments.
        // Otherwise the default back behaviour runs.
        if (contentFormFragment != null &&
                getSupportFragmentManager().getFragments().contains(contentFormFragment)) {
            // hide keyboard before removing overlay
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);

            closeActiveFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Close the active fragment overlay (if any)
     */
    private void closeActiveFragment() {
        Fragment contentFormFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (contentFormFragment != null &&
                getSupportFragmentManager().getFragments().contains(contentFormFragment)) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(contentFormFragment);
            fragmentTransaction.commit();
            // Clears the subtitle set in applyFragment.
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Refresh the main Activity fragment
     */
    private void refreshFormFragment() {
        AbstractEinvoiceMasterFormFragment eInvoiceMasterFormFragment = (AbstractEinvoiceMasterFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_MASTER_FRAGMENT);
        // The main fragment is added in onCreate before any overlay can return a value, so this
        // lookup is expected to find it.
        eInvoiceMasterFormFragment.updateView(mEInvoiceMaster);
    }

    /**
     * Chooses the concrete form fragment for the activity. Returned fragments must be hosted by an
     * activity implementing their Callback.
     */
    public interface State {

        /**
         * If you call this method a new empty fragment will be returned.
         *
         * @return the fragment to be presented in the EinvoiceMasterFormActivity.
         */
        AbstractEinvoiceMasterFormFragment formFragmentInstance();

        /**
         * If you call this method a fragment presenting the data given in the EinvoiceMaster
         * object will be returned.
         *
         * @return the fragment to be presented in the EinvoiceMasterFormActivity.
         */
        AbstractEinvoiceMasterFormFragment formFragmentInstance(final ValueObjectEinvoiceMaster _eInvoiceMaster);
    }

    public static class NOState implements State {

        @Override
        public AbstractEinvoiceMasterFormFragment formFragmentInstance() {
            return EinvoiceMasterFormNOFragment.newInstance();
        }

        @Override
        public AbstractEinvoiceMasterFormFragment formFragmentInstance(final ValueObjectEinvoiceMaster _eInvoiceMaster) {
            return EinvoiceMasterFormNOFragment.newInstance(_eInvoiceMaster);
        }
    }
}
