/*
 * Hosts the account enrollment fragment under a toolbar with a close button, and finishes itself
 * when the fragment reports either enrollment or cancel. The base-class hooks mark the screen as
 * not secure, always available and without a pager. onCreate reuses any fragment already
 * registered under the tag, so recreation does not stack a second copy.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity showing the enroll accounts fragment
 */
public class EnrollAccountsActivity extends AbstractSignActivity implements EnrollAccountsFragment.Callback {
	
	/*
	Constants */
	private static final String TAG_ENROLL_ACCOUNTS_FRAGMENT = EnrollAccountsActivity.class.getName() + ".TAG_ENROLL_ACCOUNTS_FRAGMENT";
	
	/*
	Views */
	private Toolbar mToolbar;
	
	/**
	 * Carries no extras, because the fragment loads the enrollable accounts itself.
	 */
	public static Intent getLauncherIntent(Context aContext) {
		return new Intent(aContext, EnrollAccountsActivity.class);
		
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
		return R.string.account_enroll_title;
	}
	
	@Override
	protected AbstractTaskActivity.PagerType getPagerType() {
		return AbstractTaskActivity.PagerType.None;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mToolbar = (Toolbar) findViewById(R.id.enrollAccountsToolbar);
		mToolbar.setTitle(getTitleId());
		
		// showActionbarUp always returns true here, so the close icon is always installed, and
		// pressing it only finishes the activity.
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
		Fragment enrollAccountFragment = fm.findFragmentByTag(TAG_ENROLL_ACCOUNTS_FRAGMENT);
		// After a configuration change the fragment manager has already restored the fragment
		// under this tag, so a new one is only added on a fresh start.
		if (enrollAccountFragment == null) {
			enrollAccountFragment = EnrollAccountsFragment.newInstance();
			fm.beginTransaction()
					.add(getContentFrame(), enrollAccountFragment, TAG_ENROLL_ACCOUNTS_FRAGMENT)
					.commit();
		}
	}
	
	/**
	 * Frame id that receives the fragment; it must exist in the layout named by
	 * getMainLayoutResourceId.
	 */
	protected int getContentFrame() {
		return R.id.enrollAccountsContentFrame;
	}
	
	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.enrollaccounts_activity;
	}
	
	/**
	 * Both callbacks just finish; unlike the favorites activity, no result is set for the caller.
	 */
	@Override
	public void onAccountsEnrolled() {
		finish();
	}
	
	@Override
	public void onCancel() {
		finish();
	}
	
	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
