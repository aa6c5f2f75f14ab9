/*
 * Runs the flow for creating a new AvtaleGiro agreement. A form fragment, picked through the
 * configured State, shows the agreement, and one input fragment at a time for account, text or
 * amount is laid over it. The activity owns mAvtaleGiro. Input fragments report through the
 * callbacks; each callback edits the object, removes the input fragment and pushes the object back
 * into the form with updateView. On save, the keyboard is hidden and the terms activity is
 * started. An OK result there marks the master agreement accepted and triggers saveAvtaleGiro, and
 * a successful save returns RESULT_OK with a flag and finishes.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AmountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;

public class NewAvtaleGiroFormActivity extends AbstractSignActivity implements NewAbstractAvtaleGiroFormFragment.Callback, AbstractFromAccountFormInputFragment.Callback, TextFormInputFragment.Callback, AmountFormInputFragment.Callback {

    public static final int REQUEST_CODE_AVTALEGIRO_FORM = 700;
    /**
     * Request code for the terms activity started in displayTermsFragment and matched in
     * onActivityResult.
     */
    public static final int ACCEPT_TERMS_REQUEST = 2;

    /**
     * Supplies the form fragment from configuration, either blank or prefilled with an agreement
     * and a formatted amount.
     */
    public interface State {
        NewAbstractAvtaleGiroFormFragment formFragmentInstance();

        NewAbstractAvtaleGiroFormFragment formFragmentInstance(final ValueObjectNewAvtaleGiro avtaleGiro, final String amount);
    }

    /**
     * Returns NewAvtaleGiroFormNOFragment for both the blank and the prefilled case.
     */
    public static class NOState implements State {

        @Override
        public NewAbstractAvtaleGiroFormFragment formFragmentInstance() {
            return NewAvtaleGiroFormNOFragment.newInstance();
        }

        @Override
        public NewAbstractAvtaleGiroFormFragment formFragmentInstance(final ValueObjectNewAvtaleGiro avtaleGiro, final String amount) {
            return NewAvtaleGiroFormNOFragment.newInstance(avtaleGiro, amount);
        }
    }

    /**
     * These keys carry the class name as a prefix and serve as the intent extra, the saved-state
     * keys and the fragment tags.
     */
    private static final String DATA_AVTALEGIRO_OBJECT = NewAvtaleGiroFormActivity.class.getName() + "DATA_AVTALEGIRO_OBJECT";
    private static final String DATA_AMOUNT_OBJECT = NewAvtaleGiroFormActivity.class.getName() + "DATA_AMOUNT_OBJECT";
    private static final String TAG_AVTALEGIRO_FRAGMENT = NewAvtaleGiroFormActivity.class.getName() + "TAG_AVTALEGIRO_FRAGMENT";
    private static final String TAG_ACTIVE_FRAGMENT = NewAvtaleGiroFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";
    /**
     * Value id handed to TextFormInputFragment; onTextSet matches it to decide which field the
     * returned text belongs to.
     */
    private static final String FIELD_COLLECTION_TEXT = "FIELD_COLLECTION_TEXT";

    /**
     * questionOk swallows confirmations with this request code instead of passing them to the
     * superclass.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE = 1;

    /**
     * Working copy edited by every input callback; after updateView the form fragment holds this
     * same object.
     */
    private ValueObjectNewAvtaleGiro mAvtaleGiro;
    private State mState;
    /**
     * Formatted amount text shown read-only by the form, taken from the incoming agreement's
     * amount limit.
     */
    private String mAmount;

    /**
     * Only the agreement goes into the intent; the amount string is derived from it in onCreate.
     */
    public static Intent getLauncherIntent(@NonNull final Context context, @NonNull final ValueObjectNewAvtaleGiro avtaleGiro) {
        final Intent intent = new Intent(context, NewAvtaleGiroFormActivity.class);
        intent.putExtra(DATA_AVTALEGIRO_OBJECT, avtaleGiro);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is not saved in the bundle, so it is read from configuration on every
        // creation.
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getNewAvtaleGiroFormState();
        // After recreation the fragment manager has already restored both fragments, so they are
        // looked up by tag and reused rather than added again.
        NewAbstractAvtaleGiroFormFragment formFragment = (NewAbstractAvtaleGiroFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT);
        AbstractFormInputFragment activeFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

        // If an input fragment was open before recreation, its title is put back as the subtitle.
        if (activeFragment != null) {
            getSupportActionBar().setSubtitle(activeFragment.getTitle());
        }

        // Saved state wins over the intent because the intent still carries the original object
        // with its amount limit set.
        if (savedInstanceState != null) {
            mAvtaleGiro = (ValueObjectNewAvtaleGiro) savedInstanceState.getSerializable(DATA_AVTALEGIRO_OBJECT);
            mAmount = savedInstanceState.getString(DATA_AMOUNT_OBJECT);
        } else {
            if (getIntent().getSerializableExtra(DATA_AVTALEGIRO_OBJECT) != null) {
                mAvtaleGiro = (ValueObjectNewAvtaleGiro) getIntent().getSerializableExtra(DATA_AVTALEGIRO_OBJECT);
                // The incoming amount limit becomes the display amount, and the object's limit is
                // cleared so the editable limit field starts empty.
                mAmount = getBankConfiguration().formatAmount(mAvtaleGiro.getAmountLimit(), false);
                mAvtaleGiro.setAmountLimit(null);
            }
        }

        // A restored form fragment keeps its own arguments; only on first creation is one built,
        // prefilled when an agreement arrived and blank otherwise.
        if (formFragment == null) {
            final NewAbstractAvtaleGiroFormFragment fragment;
            if (mAvtaleGiro != null) {
                fragment = mState.formFragmentInstance(mAvtaleGiro, mAmount);
            } else {
                mAvtaleGiro = new ValueObjectNewAvtaleGiro();
                fragment = mState.formFragmentInstance();
            }
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), fragment,
                    TAG_AVTALEGIRO_FRAGMENT).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_AVTALEGIRO_OBJECT, mAvtaleGiro);
        outState.putString(DATA_AMOUNT_OBJECT, mAmount);
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(@NonNull final ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }


    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_avtaleGiro_title;
    }

    @Override
    public void onDebitorAccountClicked(String debitorAccountId) {
        // Each click handler opens the matching input fragment over the form; its result comes
        // back through onFromAccountSelected, onTextSet or onAmountSet.
        AbstractFormInputFragment fragment = FromAccountFormInputFragment.newInstance(debitorAccountId);
        applyFragment(fragment);
    }

    @Override
    public void onCollectionTextClicked(String collectionText) {
        AbstractFormInputFragment fragment = TextFormInputFragment.newInstance(collectionText, getString(R.string.payment_agreements_avtaleGiro_collectionText_label),
                20, true, FIELD_COLLECTION_TEXT);
        applyFragment(fragment);
    }

    @Override
    public void onAmountLimitClicked(Amount amountLimit) {
        // A missing limit is preloaded as 0, which the form later shows as an empty field.
        final long preloadedAmountLimit = (amountLimit != null ? amountLimit.getValue() : 0);
        AbstractFormInputFragment fragment = AmountFormInputFragment.newInstance(preloadedAmountLimit, null,
                false);
        applyFragment(fragment);
    }

    /**
     * Store the value, remove the input fragment so the form is shown again, then push the updated
     * object into the form.
     */
    @Override
    public void onAmountSet(long amount, boolean flexible){
        mAvtaleGiro.setAmountLimit(new Amount(amount));
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onFromAccountSelected(final AccountImpl accountImpl) {
        mAvtaleGiro.setDebtorAccount(accountImpl.getId());
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String valueId) {
        // An unknown value id changes nothing, but the input fragment is still closed and the form
        // refreshed.
        switch (valueId) {
            case FIELD_COLLECTION_TEXT: {
                mAvtaleGiro.setCollectionText(text);
                break;
            }
            default:
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onNotificationClicked(boolean enableNotifications) {
        // Only the object is updated; the checkbox on screen already shows the new state, so no
        // refresh is done.
        mAvtaleGiro.setNotification(enableNotifications);
    }

    @Override
    public void onCancelled() {
        closeActiveFragment();
    }

    /**
     * The form is hidden rather than removed so it keeps its views and state. The input fragment
     * is added under TAG_ACTIVE_FRAGMENT, which is the tag onBackPressed and closeActiveFragment
     * look for.
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT));
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        // Back first closes an open input fragment and shows the form again; only when none is
        // among the manager's fragments does it fall through to the default behaviour.
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT));
            transaction.commit();
            getSupportActionBar().setSubtitle("");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same removal as in onBackPressed, used after an input fragment delivers its result; when no
     * input fragment is open it does nothing.
     */
    private void closeActiveFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if (fragment != null && getSupportFragmentManager().getFragments().contains(fragment)) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT));
            transaction.commit();
            getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Expects the form fragment to be present under its tag.
     */
    private void refreshFormFragment() {
        final NewAbstractAvtaleGiroFormFragment formFragment = (NewAbstractAvtaleGiroFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT);
        formFragment.updateView(mAvtaleGiro);
    }

    @Override
    public void questionOk(final int requestCode) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CREATE == requestCode) {
            return;
        }
        super.questionOk(requestCode);
    }

    @Override
    public void acceptTermsNeeded() {
        // The receiver runs on the main looper once the keyboard has been hidden and opens the
        // terms whatever result code it gets.
        final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                displayTermsFragment();
            }
        };

        final View view = getCurrentFocus();
        boolean hiddenKeyboard = false;
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // hideSoftInputFromWindow returns true only when it acts on the request, and only then
            // is the receiver expected to fire.
            hiddenKeyboard = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
        }

        // When the keyboard is being hidden, the result receiver shows the terms instead
        if (!hiddenKeyboard) {
            displayTermsFragment();
        }
    }

    @Override
    public void onAvtaleGiroSaved() {
        // Tells the caller, through DATA_AVTALE_GIRO_SAVED, that an agreement was created.
        final Intent intent = new Intent();
        intent.putExtra(AvtaleGiroSuggestionListActivity.DATA_AVTALE_GIRO_SAVED, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void displayTermsFragment() {
        startActivityForResult(AvtaleGiroTermsActivity.getLauncherIntent(this), ACCEPT_TERMS_REQUEST);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user leaving the terms screen, leaves the flag unset and
        // nothing is saved.
        if (ACCEPT_TERMS_REQUEST == requestCode && RESULT_OK == resultCode) {
            mAvtaleGiro.setMasterAgreementAccepted(true);
            final NewAbstractAvtaleGiroFormFragment avtaleGiroFormFragment = (NewAbstractAvtaleGiroFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_AVTALEGIRO_FRAGMENT);
            // updateView must run before saveAvtaleGiro: it points the fragment at this object,
            // and the save copies the accepted flag from the fragment's own reference.
            avtaleGiroFormFragment.updateView(mAvtaleGiro);
            avtaleGiroFormFragment.saveAvtaleGiro();
        }
    }
}
