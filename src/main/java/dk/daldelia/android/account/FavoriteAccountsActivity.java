/*
 * Hosts the favorite accounts fragment, handing it the account array received in the launch
 * intent. The outcome goes back to the caller as an activity result: onChanged sets RESULT_OK and
 * onCancel sets RESULT_CANCELED, and each then finishes. Closing from the toolbar finishes without
 * setting a result, so the caller gets the platform default, RESULT_CANCELED. The fragment is
 * added only when none is already registered under its tag.
 */
package dk.daldelia.android.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity showing the favorite accounts fragment
 */
public class FavoriteAccountsActivity extends AbstractTaskActivity implements FavoriteAccountsFragment.Callback {
	
	/*
	Constants */
	private static final String TAG_FAVORITE_ACCOUNTS_FRAGMENT = FavoriteAccountsActivity.class.getName() + ".TAG_FAVORITE_ACCOUNTS_FRAGMENT";
	/**
	 * Extra key that getLauncherIntent writes and getAccounts reads, so both must use this
	 * constant.
	 */
	private static final String DATA_ACCOUNTS = FavoriteAccountsActivity.class.getName() + "DATA_ACCOUNTS";
	
	public static final int REQUEST_CODE_FAVORITE_ACCOUNTS = 765;
	
	/*
	Views */
	private Toolbar mToolbar;
	
	public static Intent getLauncherIntent(Context aContext, AccountImpl[] aAccounts) {
		Intent intent = new Intent(aContext, FavoriteAccountsActivity.class);
		
		// The array travels as a serializable extra, and getAccounts casts it back to
		// AccountImpl[].
		intent.putExtra(DATA_ACCOUNTS, aAccounts);
		
		return intent;
		
	}
	
	@Override
	protected boolean isSecure() {
		return false;
	}
	
	@Override
	protected boolean isServiceAvailable(ServiceConfiguration aConfig) {
		return true;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.accounts_favorite_title;
	}
	
	@Override
	protected PagerType getPagerType() {
		return PagerType.None;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mToolbar = (Toolbar) findViewById(R.id.favoriteAccountsToolbar);
		mToolbar.setTitle(getTitleId());
		
		if (showActionbarUp()) {
			mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
			mToolbar.setNavigationContentDescription(R.string.app_close_action);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment favoriteAccountsFragment = fm.findFragmentByTag(TAG_FAVORITE_ACCOUNTS_FRAGMENT);
		if (favoriteAccountsFragment == null) {
			// The accounts are read from the intent only on a fresh start; a restored fragment is
			// kept as it is.
			favoriteAccountsFragment = FavoriteAccountsFragment.newInstance(getAccounts());
			fm.beginTransaction()
					.add(getContentFrame(), favoriteAccountsFragment, TAG_FAVORITE_ACCOUNTS_FRAGMENT)
					.commit();
		}
	}
	
	protected int getContentFrame() {
		return R.id.favoriteAccountsContentFrame;
	}
	
	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.favoriteaccounts_activity;
	}
	
	@Override
	public void onChanged() {
		// The result carries an empty intent; the caller learns only the result code.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}
	
	@Override
	public void onCancel() {
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}
	
	private AccountImpl[] getAccounts() {
		// Expects the intent built by getLauncherIntent; the cast matches the array type stored
		// there.
		return (AccountImpl[]) getIntent().getExtras().getSerializable(DATA_ACCOUNTS);
	}
	
	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
