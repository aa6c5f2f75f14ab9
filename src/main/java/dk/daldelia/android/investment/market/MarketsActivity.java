/*
 * Hosts a MarketsFragment as the screen's content; the launching intent carries no extras.
 * onCreate adds the fragment under a fixed tag only when the fragment manager does not already
 * hold one, so a recreated activity reuses the restored fragment. The overrides mark the screen as
 * secure, available for any service configuration, without a title resource and with an up button.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MarketsActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_MARKETS_FRAGMENT = MarketsActivity.class.getName() + "TAG_INVESTMENT_MARKETS_FRAGMENT";

    /**
     * Calculate the intent needed to start this activity
     *
     * @param context for the intent
     * @return the intent
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, MarketsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the fragment if it is not done yet
        FragmentManager fm = getSupportFragmentManager();
        // A restored fragment is found under this tag after recreation, which prevents adding a
        // duplicate.
        MarketsFragment fragment = (MarketsFragment) fm.findFragmentByTag(TAG_INVESTMENT_MARKETS_FRAGMENT);
        if (fragment == null) {
            fragment = MarketsFragment.newInstance();
            fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_MARKETS_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected int getTitleId() {
        // Returns 0 rather than a string resource id for the title.
        return 0;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

}
