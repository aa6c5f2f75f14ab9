/*
 * Lets the user pick one account from a list handed over in the launch intent, and returns the
 * choice as an activity result. getLauncherIntent packs the accounts and the current selection
 * into extras. onCreate unpacks them and hosts an AccountListFragment, which reads them back
 * through the Callback getters. A tap reaches accountSelected, which sets RESULT_OK with the
 * chosen account and finishes the activity.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AccountListActivity extends AbstractTaskActivity implements
		AccountListFragment.Callback {

    /**
     * Used for storing the fragment instance in activity
     */
    private static final String TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT = AccountListActivity.class
    .getName()
    + "TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT";
    /**
     * The extra keys are prefixed with the class name so they do not clash with other keys in the
     * same intent.
     */
    private static final String TAG_INVESTMENT_ACCOUNTS = AccountListActivity.class.getName()
    + "TAG_INVESTMENT_ACCOUNTS";
    private static final String TAG_INVESTMENT_SELECTED_ACCOUNT = AccountListActivity.class.getName()
    + "TAG_INVESTMENT_SELECTED_ACCOUNT";
    /**
     * Logcat tag
     */
    private static final String TAG = AccountListActivity.class.getSimpleName();
	private Toolbar mToolbar;
	private Account[] mAccounts;
	/**
	 * The account the list shows as checked until the user taps a row.
	 */
	private Account mSelectedAccount;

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
	
	/**
	 * @return Real used layout resource
	 */
	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.popup_activity;
	}

	@Override
	protected int getTitleId() {
		return R.string.investment_trade_chooseAccount;
	}

    /**
     * Create the intent for launching the task
     * @param context
     * @param accounts 
     * @param selectedAccount 
     * @return
     */
    static Intent getLauncherIntent(Context context, Account[] accounts, Account selectedAccount) {
        // The accounts and the current selection travel as extras under the class-prefixed keys
        // that onCreate reads back.
        Intent intent = new Intent(context, AccountListActivity.class);
        intent.putExtra(TAG_INVESTMENT_ACCOUNTS, accounts);
        intent.putExtra(TAG_INVESTMENT_SELECTED_ACCOUNT, selectedAccount);
        return intent;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity must be started through getLauncherIntent: without extras, getExtras()
        // returns null and this line throws.
        mAccounts = (Account[]) getIntent().getExtras().get(TAG_INVESTMENT_ACCOUNTS);
        mSelectedAccount = (Account) getIntent().getExtras().get(TAG_INVESTMENT_SELECTED_ACCOUNT);

        // Handle fragment creation
        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under its tag, so
        // a new one is added only when none is found; otherwise two lists would be stacked in the
        // content frame.
        AccountListFragment accountListFragment = (AccountListFragment) fm.findFragmentByTag(TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT);
        if (accountListFragment == null) {
            accountListFragment = AccountListFragment.newInstance();
            fm.beginTransaction().add(getContentFrame(), accountListFragment, TAG_INVESTMENT_ACCOUNT_LIST_FRAGMENT).commit();
        }

        // Header
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getTitleId());
        // This is always true here, so the back arrow always shows. Tapping it finishes without
        // setting a result, so the caller receives RESULT_CANCELED.
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.ic_navigation_back_light);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
    
    protected int getContentFrame() {
        return R.id.contentFrame;
    }

	@Override
	public void accountSelected(Account account) {
        Log.d(TAG, "Account selected: " + account.getFormattedId());
		
        // The caller reads the chosen account under this literal key, which differs from the
        // class-prefixed launch keys.
        Intent intent = new Intent();
		intent.putExtra("DATA_INVESTMENT_SELECTED_ACCOUNT", account);
        setResult(RESULT_OK, intent);
        finish();
	}

	@Override
	public Account getSelectedAccount() {
		return mSelectedAccount;
	}

	@Override
	public Account[] getAccounts() {
		return mAccounts;
	}

	@Override
	public int getEmptyItemTextResourceId() {
		// Zero makes the fragment keep its empty-list text hidden, since handleEmptyText shows it
		// only for a nonzero id.
		return 0;
	}
}
