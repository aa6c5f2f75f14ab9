/*
 * Hosts the security search screen: it attaches a single search fragment, optionally scoped to a
 * custody passed in the launch intent, and opens the security details screen when the fragment
 * reports a selection. The custody read at creation is forwarded to the details screen together
 * with the chosen security.
 */
package dk.daldelia.android.investment.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecuritySearchActivity extends AbstractTaskActivity implements SecuritySearchFragment.Callback {

    /**
     * The extra and tag keys are prefixed with the class name to keep them distinct from keys used
     * by other components.
     */
    private static final String TAG_INVESTMENT_SEARCH_FRAGMENT = SecuritySearchActivity.class.getName() + "TAG_INVESTMENT_SEARCH_FRAGMENT";

    private static final String DATA_SELECTED_CUSTODY = SecuritySearchActivity.class.getName() + "DATA_SELECTED_CUSTODY";

    private CustodyDetailsModel mCustodyDetailsModel;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SecuritySearchActivity.class);
    }

    /**
     * Stores the custody as a serializable extra under DATA_SELECTED_CUSTODY, which onCreate reads
     * back.
     */
    public static Intent getLauncherIntent(Context context, CustodyDetailsModel custody) {
        Intent intent = new Intent(context, SecuritySearchActivity.class);
        intent.putExtra(DATA_SELECTED_CUSTODY, custody);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_search_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the framework restores the fragment by tag, so a new one is added only
        // when none exists; otherwise the screen would hold two search fragments.
        SecuritySearchFragment fragment = (SecuritySearchFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SEARCH_FRAGMENT);
        // Read on every creation, so mCustodyDetailsModel is null when the screen was launched
        // through the one-argument intent.
        CustodyDetailsModel custody = (CustodyDetailsModel) getIntent().getSerializableExtra(DATA_SELECTED_CUSTODY);
        mCustodyDetailsModel = custody;
        if (fragment == null) {
            fragment = custody != null ? SecuritySearchFragment.newInstance(custody) : SecuritySearchFragment.newInstance();
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_SEARCH_FRAGMENT).commit();
        }
    }

    @Override
    public void onSecuritySelected(SecurityModel security) {
        // Passes the custody, possibly null, along with the selected security.
        startActivity(SecurityDetailsActivity.getLauncherIntent(this, security, mCustodyDetailsModel));
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration service) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
