/*
 * Hosts the custody overview fragment in the base activity's main content frame. It also tells the
 * base class the title, that the service is available for any configuration, that the screen is
 * secure and that the up button is shown. getLauncherIntent is the way to start it.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyOverviewActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_OVERVIEW_FRAGMENT =
            CustodyOverviewActivity.class.getName() + "TAG_INVESTMENT_OVERVIEW_FRAGMENT";


    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, CustodyOverviewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag because after recreation the fragment manager restores
        // it itself. Adding it again would stack a second copy.
        CustodyOverviewFragment custodyOverViewFragment = (CustodyOverviewFragment) fragmentManager
                .findFragmentByTag(TAG_INVESTMENT_OVERVIEW_FRAGMENT);

        if (custodyOverViewFragment == null) {
            custodyOverViewFragment = CustodyOverviewFragment.newInstance();

            FragmentTransaction fTrans = fragmentManager.beginTransaction();
            fTrans.add(getMainContentFrameResourceId(),
                    custodyOverViewFragment,
                    TAG_INVESTMENT_OVERVIEW_FRAGMENT);
            fTrans.commit();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_custody_overview_header;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        // Returns true whatever the configuration, so this screen is never reported as
        // unavailable.
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
