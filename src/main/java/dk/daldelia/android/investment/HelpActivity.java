/*
 * Shows caller-supplied HTML help text in a popup under a caller-chosen title. getLauncherIntent
 * packs the HTML and a title string resource id into the intent. onCreate unpacks both, adds a
 * HelpFragment built from the HTML unless one already exists under its tag, and titles the toolbar
 * through getTitleId, which returns the unpacked id. The close icon simply finishes the activity.
 */
package dk.daldelia.android.investment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class HelpActivity extends AbstractTaskActivity {

	// Args
	private static final String TAG_HELP_TEXT_HTML = HelpActivity.class
			.getName() + "TAG_HELP_TEXT_HTML";
	private static final String TAG_HELP_TEXT_TITLE_ID = HelpActivity.class
			.getName() + "TAG_HELP_TEXT_TITLE_ID";

	private static final String TAG = HelpActivity.class.getSimpleName();
	private static final String TAG_HELP_FRAGMENT = HelpActivity.class
			.getName() + "TAG_HELP_FRAGMENT";

	// Member variables
	private String mHelpTextHtml;
	/**
	 * String resource id for the toolbar title; it stays 0 until onCreate reads it from the intent
	 * extras.
	 */
	private int mHelpTitle;
	private Toolbar mToolbar;

	/**
	 * Create a launcher intent to be started from another activity
	 * 
	 * @param callingContext
	 *            The activity context of the calling activity
	 * @return The incoming intent for the activity
	 */
	public static Intent getLauncherIntent(final Context callingContext,
			final String helpTextHtml, int titleId) {
		final Intent intent = new Intent(callingContext, HelpActivity.class);
		intent.putExtra(TAG_HELP_TEXT_HTML, helpTextHtml);
		// The id is stored as an int extra; if it were absent, getInt would yield 0.
		intent.putExtra(TAG_HELP_TEXT_TITLE_ID, titleId);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelpTextHtml = getIntent().getExtras().getString(TAG_HELP_TEXT_HTML);
		mHelpTitle = getIntent().getExtras().getInt(TAG_HELP_TEXT_TITLE_ID);

		FragmentManager fragMgr = getSupportFragmentManager();
		HelpFragment helpFragment = (HelpFragment) fragMgr
				.findFragmentByTag(TAG_HELP_FRAGMENT);

		// A fragment restored after recreation is reused, so the HTML is passed in only when the
		// fragment is first created.
		if (helpFragment == null) {
			helpFragment = HelpFragment.newInstance(mHelpTextHtml);
			// Add the fragment
			fragMgr.beginTransaction()
					.add(getContentFrame(), helpFragment, TAG_HELP_FRAGMENT)
					.commit();
		}
		
		mToolbar=(Toolbar) findViewById(R.id.toolbar);
		// getTitleId returns mHelpTitle, so this call must stay after the extras are read; before
		// that it would return 0.
		mToolbar.setTitle(getTitleId());
		
		
		// showActionbarUp returns true, so the close icon is always installed.
		if (showActionbarUp()) {
			mToolbar.setNavigationIcon(R.drawable.icon_close);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					finish();
				}
			});
		}	
	}
	
	@Override
	protected int getTitleId() {
		return mHelpTitle;
	}

	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.popup_activity;
	}
	
    protected int getContentFrame() {
        return R.id.contentFrame;
    }

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration config) {
		// Help text is always available
		return true;
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
