/*
 * Presents a list of custodies passed in the launch intent so the user can choose one, and returns
 * it to the caller as an activity result. getLauncherIntent writes the array and the current
 * custody as extras. onCreate reads them into fields and attaches a CustodyListFragment, which
 * pulls the data back through the Callback getters. custodySelected, invoked from the fragment's
 * click handler, posts RESULT_OK with the custody and closes the activity.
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
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyListActivity extends AbstractTaskActivity implements
		CustodyListFragment.Callback {

    /**
     * Used for storing the fragment instance in activity
     */
    private static final String TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT = CustodyListActivity.class
    .getName()
    + "TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT";
    /**
     * The class-name prefix keeps these extra keys distinct from other keys carried in the same
     * intent.
     */
    private static final String TAG_INVESTMENT_CUSTODIES = CustodyListActivity.class.getName()
    + "TAG_INVESTMENT_CUSTODIES";
    private static final String TAG_INVESTMENT_SELECTED_CUSTODY = CustodyListActivity.class.getName()
    + "TAG_INVESTMENT_SELECTED_CUSTODY";
    /**
     * Logcat tag
     */
    private static final String TAG = CustodyListActivity.class.getSimpleName();
	private Toolbar mToolbar;
	private CustodyModel[] mCustodies;
	/**
	 * The custody the list shows as checked until the user taps a row.
	 */
	private CustodyModel mSelectedCustody;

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
		return R.string.investment_trade_chooseCustody;
	}

    /**
     * Create the intent for launching the task
     * @param context
     * @param custodies 
     * @param selectedCustody 
     * @return
     */
    static Intent getLauncherIntent(Context context, CustodyModel[] custodies, CustodyModel selectedCustody) {
        Intent intent = new Intent(context, CustodyListActivity.class);
        // The extras written here under the class-prefixed keys are the only source onCreate
        // reads.
        intent.putExtra(TAG_INVESTMENT_CUSTODIES, custodies);
        intent.putExtra(TAG_INVESTMENT_SELECTED_CUSTODY, selectedCustody);
        return intent;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The raw extra and the element class go to MobilebankApplication.getArray, which yields
        // the typed array. getExtras() is null unless the activity was started through
        // getLauncherIntent.
        mCustodies = MobilebankApplication.getArray(getIntent().getExtras().get(TAG_INVESTMENT_CUSTODIES), CustodyModel.class);
        mSelectedCustody = (CustodyModel) getIntent().getExtras().get(TAG_INVESTMENT_SELECTED_CUSTODY);

        // Handle fragment creation
        final FragmentManager fm = getSupportFragmentManager();
        // A restored fragment is found under its tag after recreation, so a second one is added
        // only when the lookup returns null.
        CustodyListFragment custodyListFragment = (CustodyListFragment) fm.findFragmentByTag(TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT);
        if (custodyListFragment == null) {
            custodyListFragment = CustodyListFragment.newInstance();
            fm.beginTransaction().add(getContentFrame(), custodyListFragment, TAG_INVESTMENT_CUSTODY_LIST_FRAGMENT).commit();
        }

        // Header
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getTitleId());
        // This is always true here, so the back arrow always shows. Finishing through it sets no
        // result, so the caller receives RESULT_CANCELED.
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
	public void custodySelected(CustodyModel custody) {
        Log.d(TAG, "Custody selected: " + custody.getDisplayId());
		
        // The caller reads the chosen custody under this literal key, not under a class-prefixed
        // launch key.
        Intent intent = new Intent();
		intent.putExtra("DATA_INVESTMENT_SELECTED_CUSTODY", custody);
        setResult(RESULT_OK, intent);
        finish();
	}

	@Override
	public CustodyModel getSelectedCustody() {
		return mSelectedCustody;
	}

	@Override
	public CustodyModel[] getCustodies() {
		return mCustodies;
	}

	@Override
	public int getEmptyItemTextResourceId() {
		// Zero tells the fragment to leave its empty-list text hidden.
		return 0;
	}
}
