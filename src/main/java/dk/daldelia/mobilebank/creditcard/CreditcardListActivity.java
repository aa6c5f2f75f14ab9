/*
 * Shows the credit card accounts handed in through the launching intent as a list, and opens the
 * transaction screen for whichever card is tapped. getLauncherIntent stores the Account array as
 * an intent extra. onCreate gives that array to a CreditcardListFragment. The fragment reports a
 * tap back through onCreditCardSelected, which starts the transaction screen with the same array
 * and the tapped card's id.
 */
package dk.daldelia.mobilebank.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.mobilebank.R;

/**
 * Creditcard list activity
 */
public class CreditcardListActivity extends AbstractTaskActivity implements CreditcardListFragment.Callback {

    /**
     * Key of the extra holding the Account array, prefixed with the class name so it cannot
     * collide with other extras on the same intent.
     */
    private static final String DATE_CREDITCARD_LIST = CreditcardListActivity.class.getName() + ".creditcardList";

    public static Intent getLauncherIntent(final Context context, final Account[] accounts) {
        final Intent intent = new Intent(context, CreditcardListActivity.class);
        intent.putExtra(DATE_CREDITCARD_LIST, accounts);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing list fragment itself, so
        // adding one here again would stack a second list on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), CreditcardListFragment.newInstance(getCreditcards())).commit();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.creditcard_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCreditCard();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public void onCreditCardSelected(final Account account) {
        // The whole array is passed on so the next screen can page between all cards, while
        // account.getId() picks the starting page.
        startActivity(CreditcardTransactionActivity.getLauncherIntent(this, getCreditcards(), account.getId()));
    }

    private Account[] getCreditcards() {
        // The array is read back from the launching intent on every call rather than held in a
        // field.
        return MobilebankApplication.getArray(getIntent().getSerializableExtra(DATE_CREDITCARD_LIST), Account.class);
    }
}
