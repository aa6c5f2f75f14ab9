/*
 * Hosts AccountTermsFragment for one account, whose Account object and display name arrive as
 * intent extras. getLauncherIntent builds that intent, and onCreate looks for an existing fragment
 * by its class-name tag before creating one. As a result, a recreated activity reuses the fragment
 * restored by the FragmentManager rather than adding a second copy.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AccountTermsActivity extends AbstractTaskActivity {

    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";

    private static final String ACCOUNT = "ACCOUNT";

    AccountTermsFragment mFragment;

    ListView listview;

    /**
     * onCreate reads the account back with getSerializableExtra under the same ACCOUNT key, and
     * the name under ACCOUNT_NAME.
     */
    public static Intent getLauncherIntent(Context context, Account account, String accountName) {
        Intent intent = new Intent(context, AccountTermsActivity.class);
        intent.putExtra(ACCOUNT, account);
        intent.putExtra(ACCOUNT_NAME, accountName);
        return intent;
    }


    @Override
    protected int getTitleId() {
        return R.string.accountTerms_title;
    }


    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fragMan = getSupportFragmentManager();
        mFragment =
                (AccountTermsFragment)fragMan.findFragmentByTag(AccountTermsFragment.class.getName());

        // The lookup is null only on first creation; after recreation the restored fragment is
        // found by its tag.
        if (mFragment == null)
        {
            Account account = (Account) getIntent().getSerializableExtra(ACCOUNT);
            mFragment = AccountTermsFragment.newInstance(account, getIntent().getStringExtra(ACCOUNT_NAME));
            fragMan.beginTransaction().add(getMainContentFrameResourceId(), mFragment, AccountTermsFragment.class.getName()).commit();
        }
    }

    @Override
    protected boolean isSecure() { return true; }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

}
