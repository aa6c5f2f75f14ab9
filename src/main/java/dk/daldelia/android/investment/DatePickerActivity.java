/*
 * Lets the user pick an expiry date in a popup and returns it to the caller as the activity
 * result. getLauncherIntent stores a starting Date under DATA_EXPIRE_DATE, and onCreate reads it
 * into mDate and hands it to a DatePickerFragment. Each onChanged callback from the fragment
 * overwrites mDate. onEditDoneOrNext then returns mDate with RESULT_OK under the same key and
 * finishes. The toolbar close icon finishes without setting a result, so the caller gets Android's
 * default cancelled result.
 */
package dk.daldelia.android.investment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.trade.DatePickerFragment;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Date;

import org.joda.time.LocalDate;

/**
 * Date picker activity for selecting an expire date
 */
public class DatePickerActivity extends AbstractTaskActivity implements
		AbstractDateFragment.OnDateChangedListener, OnNavigationListener {
	// Config
	private static final String TAG_DATE_PICKER_FRAGMENT = DatePickerActivity.class
			.getName() + "TAG_DATE_PICKER_FRAGMENT";
	/**
	 * Used both as the incoming extra key and as the result extra key, so callers read the chosen
	 * Date back under this same name.
	 */
	public static final String DATA_EXPIRE_DATE = DatePickerActivity.class
			.getName() + "DATA_EXPIRE_DATE";
	private static final String TAG = DatePickerActivity.class.getSimpleName();

	/**
	 * Holds the launcher date until the fragment reports a change; whatever it holds when done is
	 * pressed becomes the result.
	 */
	private Date mDate;
	private Toolbar mToolbar;

	/**
	 * Create a launcher intent for the activity
	 * 
	 * @param context
	 *            The context
	 * @param currentDate
	 *            The currently selected date
	 * @return An intent to start the Activity
	 */
	public static Intent getLauncherIntent(final Context context, final Date currentDate) {
		final Intent intent = new Intent(context, DatePickerActivity.class);
		Date date = currentDate;
		// Defaulting to now means onCreate always finds a Date extra when the activity is started
		// through this method.
		if (date == null) {
			// Ensure we have a valid default date if the optional current
			// parameter was not set
			date = new Date();
		}
		intent.putExtra(DATA_EXPIRE_DATE, date);

		return intent;
	}

	@Override
	protected int getTitleId() {
		return R.string.investment_expires_date;
	}

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Date was put as a Serializable extra, so it is fetched with the generic get and cast
		// back.
		mDate = (Date) getIntent().getExtras().get(DATA_EXPIRE_DATE);
		

        FragmentManager fragmentManager = getSupportFragmentManager();
        DatePickerFragment datePickerFragment = (DatePickerFragment) fragmentManager.findFragmentByTag(TAG_DATE_PICKER_FRAGMENT);
        
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so a new one is added only when none exists; otherwise two pickers would stack in the
        // frame.
        if (datePickerFragment == null) {
	        datePickerFragment = DatePickerFragment.newInstance(mDate);
	        fragmentManager.beginTransaction()
	                .add(getContentFrame(), datePickerFragment, TAG_DATE_PICKER_FRAGMENT)
					.commit()
	                ;
        }
		
		mToolbar=(Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getTitleId());
		
		
		// showActionbarUp returns true here, so the close icon is always installed.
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
	protected int getMainLayoutResourceId() {
		return R.layout.popup_activity;
	}
	
    protected int getContentFrame() {
        return R.id.contentFrame;
    }
    

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration config) {
		// the activity does not need service config so that the always
		// available
		return true;
	}
	
	
	@Override
	public void onChanged(LocalDate date, boolean fromUser) {
		Log.d(TAG, "Date selected: " + date);
		// Only the picked day is kept, converted from the Joda LocalDate to a java.util.Date; the
		// fromUser flag is ignored, so programmatic changes also update the result.
		mDate = date.toDate();
	}
	
	/**
	 * The picker is the only page of the flow, so it reports itself as both the first and the last
	 * page.
	 */
	@Override
	public boolean isFirstPage(Fragment frg) {
		return true;
	}
	
	@Override
	public boolean isLastPage(Fragment frg) {
		return true;
	}

	@Override
	public void onEditDoneOrNext() {
		Log.d(TAG, "onEditDoneOrNext...");
		// If the user never changed the date, the date from the launcher intent is returned
		// unchanged.
		Intent intent = new Intent();
		intent.putExtra(DATA_EXPIRE_DATE, mDate);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	
	@Override
	public void onEditNext() {
		Log.d(TAG, "onEditNext...");
	}

}
