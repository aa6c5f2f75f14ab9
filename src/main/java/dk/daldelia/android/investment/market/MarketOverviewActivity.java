/*
 * Hosts a MarketOverviewFragment for the single MarketIndex passed in the launching intent.
 * getLauncherIntent stores the index as a serializable extra, and onCreate reads it back under the
 * same key, hands it to the fragment and uses its name as the title. The fragment is added under a
 * fixed tag only when the fragment manager does not already hold one, so a recreated activity
 * keeps its existing fragment. The overrides mark the screen as secure, available for any service
 * configuration, without a title resource and with an up button.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MarketOverviewActivity extends AbstractTaskActivity {

    /**
     * Both keys are prefixed with the class name so they cannot clash with extras or tags of other
     * classes.
     */
    private static final String TAG_INVESTMENT_MARKET_FRAGMENT = MarketOverviewActivity.class.getName() + "TAG_INVESTMENT_MARKET_FRAGMENT";
    private static final String TAG_INVESTMENT_SELECTED_MARKET = MarketOverviewActivity.class.getName() + "TAG_INVESTMENT_SELECTED_MARKET";

    /**
     * Calculate the intent needed to start this activity
     *
     * @param context for the intent
     * @param i       the selected MarketIndex
     * @return the intent
     */
    public static Intent getLauncherIntent(Context context, MarketIndex i) {
        Intent intent = new Intent(context, MarketOverviewActivity.class);
        // The index goes in as a Serializable extra, matching the getSerializableExtra cast in
        // onCreate.
        intent.putExtra(TAG_INVESTMENT_SELECTED_MARKET, i);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the fragment if it is not done yet
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag; the null
        // check prevents adding a second copy.
        MarketOverviewFragment fragment = (MarketOverviewFragment) fm.findFragmentByTag(TAG_INVESTMENT_MARKET_FRAGMENT);
        if (fragment == null) {
            // An intent without this extra yields null here, and i.getName() below would then
            // throw.
            MarketIndex i = (MarketIndex) getIntent().getSerializableExtra(TAG_INVESTMENT_SELECTED_MARKET);
            fragment = MarketOverviewFragment.newInstance(i);
            fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_MARKET_FRAGMENT).commit();
            setTitle(i.getName());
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
        // Returns 0 rather than a string resource; the title comes from the index name set in
        // onCreate.
        return 0;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

}
