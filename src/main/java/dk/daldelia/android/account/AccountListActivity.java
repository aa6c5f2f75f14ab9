/*
 * Hosts the account list screen. On creation it attaches one AccountListFragment under a fixed
 * tag. When the options menu is built, it asks that fragment to load the overview, whose
 * onEnrollableAccounts callback reveals the enroll menu item. Selecting that item starts
 * EnrollAccountsActivity.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AccountListActivity extends AbstractTaskActivity implements AccountListFragment.Callback {

    private final static String TAG = AccountListActivity.class.getName() + ".TAG";

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, AccountListActivity.class);
    }

    private AccountListFragment mFragment;
    private MenuItem mMenuItemEnrollAccounts;

    @Override
    protected int getTitleId() {
        return R.string.accounts_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration s) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Looks the fragment up by tag, so after the activity is recreated the fragment restored
        // by the FragmentManager is reused instead of a second copy being added.
        mFragment = (AccountListFragment) fm.findFragmentByTag(TAG);
        if (mFragment == null) {
            mFragment = AccountListFragment.newInstance();
            fm.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_list_menu, menu);

        // The overview is loaded here rather than in onCreate because onEnrollableAccounts writes
        // to mMenuItemEnrollAccounts, which is only assigned once the menu exists.
        mMenuItemEnrollAccounts = menu.findItem(R.id.action_enroll);
        if (mFragment != null) {
            mFragment.loadOverView();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_enroll) {
            startActivity(EnrollAccountsActivity.getLauncherIntent(this));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onEnrollableAccounts() {
        // Display menu item now that it is relevant.
        mMenuItemEnrollAccounts.setVisible(true);
    }
}
