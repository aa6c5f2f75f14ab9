/*
 * Hosts the form for creating or editing a Betalingsservice agreement. onCreate restores the
 * agreement value object from saved state or the launch intent, then adds the form fragment that
 * the configured State produces. A click on a form field comes back through the callback
 * interfaces, and the activity lays an input fragment over the hidden form. When that fragment
 * reports a value, the activity writes it into the shared value object, removes the input fragment
 * and pushes the object back into the form through updateView. A successful save returns RESULT_OK
 * and finishes the activity, and Back first closes any open input fragment.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.NumberFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;

public class BetalingsserviceFormActivity extends AbstractSignActivity implements
        AbstractBetalingsserviceFormFragment.Callback,
        AbstractFromAccountFormInputFragment.Callback,
        NumberFormInputFragment.Callback,
        TextFormInputFragment.Callback {

    public static final int REQUEST_CODE_BETALINGSSERVICE_FORM = 800;

    /**
     * The keys and tags carry the class name as a prefix so they cannot clash with other extras or
     * fragment tags in the same manager or bundle.
     */
    private static final String DATA_BETALINGSSERVICE_OBJECT = BetalingsserviceFormActivity.class.getName() + "DATA_BETALINGSSERVICE_OBJECT";
    private static final String TAG_BETALINGSSERVICE_FRAGMENT = BetalingsserviceFormActivity.class.getName() + "TAG_BETALINGSSERVICE_FRAGMENT";
    /**
     * Only one input fragment is open at a time, and it always carries this tag, so
     * findFragmentByTag with it finds the current input screen.
     */
    private static final String TAG_ACTIVE_FRAGMENT = BetalingsserviceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

    /**
     * Each field key is passed to an input fragment and comes back in onNumberSet or onTextSet,
     * where it selects the property to update.
     */
    private static final String FIELD_DEBITOR_ID = "FIELD_DEBITOR_ID";
    private static final String FIELD_DEBITOR_GROUP = "FIELD_DEBITOR_GROUP";
    private static final String FIELD_CUSTOMER_ID = "FIELD_CUSTOMER_ID";

    /**
     * Factory for the form fragment, read from the payment agreements configuration on every
     * onCreate.
     */
    private State mState;
    private AbstractBetalingsserviceFormFragment mBetalingsserviceFragment;
    /**
     * The one working copy of the agreement that every input callback edits. It is saved in
     * onSaveInstanceState so edits survive recreation.
     */
    private ValueObjectBetalingsservice mBetalingsserviceData;

    public static Intent getLauncherIntent(Context context, ValueObjectBetalingsservice betalingsserviceData) {
        Intent launcherIntent = new Intent(context, BetalingsserviceFormActivity.class);
        launcherIntent.putExtra(DATA_BETALINGSSERVICE_OBJECT, betalingsserviceData);
        return launcherIntent;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_betalingsService_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getBetalingsserviceFormState();
        // After recreation the fragment manager restores the form fragment itself. Looking it up
        // by tag reattaches it, so a second form is not added further down.
        this.mBetalingsserviceFragment =  (AbstractBetalingsserviceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_BETALINGSSERVICE_FRAGMENT);
        AbstractFormInputFragment activeFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Restores the subtitle of an input fragment that was still open when the activity was
        // recreated, matching what applyFragment set.
        if (activeFragment != null) {
            getSupportActionBar().setSubtitle(activeFragment.getTitle());
        }

        // Saved state takes precedence over the intent extra, so edits made before recreation are
        // not overwritten by the data the activity was launched with.
        if (savedInstanceState != null) {
            this.mBetalingsserviceData = (ValueObjectBetalingsservice) savedInstanceState.getSerializable(DATA_BETALINGSSERVICE_OBJECT);
        } else if (getIntent().getSerializableExtra(DATA_BETALINGSSERVICE_OBJECT) != null) {
            this.mBetalingsserviceData = (ValueObjectBetalingsservice) getIntent().getSerializableExtra(DATA_BETALINGSSERVICE_OBJECT);
        }

        if (this.mBetalingsserviceFragment == null) {
            // With data from the intent, the fragment is built around that object for editing.
            // Otherwise the activity creates its own empty object, and the fragment takes its
            // arguments from the no-argument factory.
            if (mBetalingsserviceData != null) {
                this.mBetalingsserviceFragment = mState.formFragmentInstance(mBetalingsserviceData);
            } else {
                this.mBetalingsserviceData = new ValueObjectBetalingsservice();
                this.mBetalingsserviceFragment = mState.formFragmentInstance();
            }
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), this.mBetalingsserviceFragment, TAG_BETALINGSSERVICE_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the working copy under the same key that onCreate reads back from
        // savedInstanceState.
        outState.putSerializable(DATA_BETALINGSSERVICE_OBJECT, this.mBetalingsserviceData);
    }

    /**
     * Chooses the form fragment implementation: the no-argument variant for a blank form, the
     * other for a form seeded with an existing object.
     */
    public interface State {
        AbstractBetalingsserviceFormFragment formFragmentInstance();

        AbstractBetalingsserviceFormFragment formFragmentInstance(ValueObjectBetalingsservice object);
    }

    /**
     * Supplies BetalingsserviceFormDKFragment for both variants.
     */
    public static class DKState implements State {

        @Override
        public AbstractBetalingsserviceFormFragment formFragmentInstance() {
            return BetalingsserviceFormDKFragment.newInstance();
        }

        @Override
        public AbstractBetalingsserviceFormFragment formFragmentInstance(ValueObjectBetalingsservice object) {
            return BetalingsserviceFormDKFragment.newInstance(object);
        }
    }

    @Override
    public void onFromAccountClicked(String accountId) {
        AbstractFromAccountFormInputFragment fragment = FromAccountFormInputFragment.newInstance(accountId);
        applyFragment(fragment);
    }

    @Override
    public void onDebitorIdClicked(String debitorId) {
        // Opens a number input seeded with the current value. FIELD_DEBITOR_ID makes onNumberSet
        // store the result as the debitor id.
        AbstractFormInputFragment fragment = NumberFormInputFragment.newInstance(debitorId, 8, FIELD_DEBITOR_ID);
        applyFragment(fragment);
    }

    @Override
    public void onDebitorGroupClicked(String debitorGroup) {
        // Same as the debitor id input, but tagged FIELD_DEBITOR_GROUP so the result goes to the
        // debitor group.
        AbstractFormInputFragment fragment = NumberFormInputFragment.newInstance(debitorGroup, 5, FIELD_DEBITOR_GROUP);
        applyFragment(fragment);
    }

    @Override
    public void onCustomerIdClicked(String customerId) {
        // Opens a text input with a placeholder string. FIELD_CUSTOMER_ID routes the result to the
        // customer id in onTextSet.
        AbstractFormInputFragment fragment = TextFormInputFragment.newInstance(customerId,
                getString(R.string.payment_agreements_betalingsService_customerNumber_placeholder),
                15, true, FIELD_CUSTOMER_ID);
        applyFragment(fragment);
    }

    @Override
    public void onFromAccountSelected(AccountImpl account) {
        // Only the account id is stored in the value object; the form later resolves it back to a
        // display name.
        mBetalingsserviceData.setFromAccount(account.getId());
        // The input fragment is closed before the refresh, and the refresh finds the form by tag
        // and hands it the updated object.
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onNumberSet(String value, String field) {
        // An unknown field key stores nothing, but the input fragment is still closed and the form
        // still refreshed.
        switch (field) {
            case FIELD_DEBITOR_ID:
                mBetalingsserviceData.setDebitorId(value);
                break;
            case FIELD_DEBITOR_GROUP:
                mBetalingsserviceData.setDebitorGroup(value);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String value, String field) {
        switch (field) {
            case FIELD_CUSTOMER_ID:
                mBetalingsserviceData.setCustomerId(value);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onBetalingsserviceCreated(String message) {
        DefaultToast.showLongToast(message);
        Intent intent = new Intent();
        // Tags the result with agreement type "BS" under the list activity's key before finishing.
        intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "BS");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancelled() {
        // Cancelling leaves the value object untouched, so the form needs no refresh.
        closeActiveFragment();
    }

    /*
     * Fragment handling stuff
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        // The form is hidden rather than removed, so it keeps its state underneath. The
        // transaction is not added to the back stack, which is why onBackPressed closes the input
        // fragment by hand.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(mBetalingsserviceFragment);
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Acts only when a fragment is found by the input tag and is also in the manager's current
        // fragment list.
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            // Hides the soft keyboard the input fragment may have opened before removing it.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
            closeActiveFragment();
        } else {
            // With no input fragment open, Back falls through to the default behaviour and leaves
            // the activity.
            super.onBackPressed();
        }
    }

    private void closeActiveFragment() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (activeFragment != null && getSupportFragmentManager().getFragments().contains(activeFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(activeFragment);
            transaction.show(mBetalingsserviceFragment);
            transaction.commit();
            // Clears the subtitle that applyFragment set for the input fragment.
            getSupportActionBar().setSubtitle("");
        }
    }

    private void refreshFormFragment() {
        // Looks the form up by tag instead of using mBetalingsserviceFragment, so the instance the
        // manager currently holds is the one refreshed.
        AbstractBetalingsserviceFormFragment fragment = (AbstractBetalingsserviceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_BETALINGSSERVICE_FRAGMENT);
        fragment.updateView(mBetalingsserviceData);
    }
}
