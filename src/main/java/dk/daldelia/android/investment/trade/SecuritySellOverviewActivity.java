/*
 * Hosts the sell overview screen, where a held asset is picked for selling, and then opens the
 * trade screen for that asset. onCreate adds a SecuritySellOverviewFragment only when none is
 * registered under its tag, and passes the custody model from the launch intent when one was
 * given. When the fragment reports a selection through its Callback, the activity wraps the
 * custody and the asset's quantity in a CustodySecurity and launches SecurityTradeActivity with
 * it.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecuritySellOverviewActivity extends AbstractTaskActivity implements SecuritySellOverviewFragment.Callback {

    private static final String TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT = SecuritySellOverviewActivity.class.getName() + "TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT";
    private static final String DATA_INVESTMENT_CUSTODY = SecuritySellOverviewActivity.class.getName() + "DATA_INVESTMENT_CUSTODY";

    /**
     * No custody extra is set, so onCreate creates the fragment through its no-argument
     * newInstance.
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SecuritySellOverviewActivity.class);
    }

    public static Intent getLauncherIntent(Context context, CustodyDetailsModel custodyDetailsModel) {
        Intent i = new Intent(context, SecuritySellOverviewActivity.class);
        // The model travels as a Serializable extra that onCreate reads back under the same key.
        i.putExtra(DATA_INVESTMENT_CUSTODY, custodyDetailsModel);
        return i;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_trade_sell;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Reports this screen as available for any service configuration.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, and the null
        // check stops a second one from being added.
        SecuritySellOverviewFragment sellOverviewFragment = (SecuritySellOverviewFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT);

        if (sellOverviewFragment == null) {
            SecuritySellOverviewFragment fragment;

            CustodyDetailsModel custodyDetailsModel = (CustodyDetailsModel)getIntent().getSerializableExtra(DATA_INVESTMENT_CUSTODY);
            if (custodyDetailsModel == null) {
                fragment = SecuritySellOverviewFragment.newInstance();
            } else {
                fragment = SecuritySellOverviewFragment.newInstance(custodyDetailsModel);
            }

            // Placed in the base activity's main content frame under the tag that the lookup above
            // searches for.
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT).commit();
        }
    }

    @Override
    public void onCustodyAssetSelected(CustodyDetailsModel custodyDetailsModel, CustodyAsset asset) {
        // Pairs the selected custody with the quantity held of this asset.
        CustodySecurity custodySecurity = new CustodySecurity();
        custodySecurity.setDeposit(custodyDetailsModel);
        custodySecurity.setQuantity(asset.getQuantity());

        // The trade screen receives a one-element array holding this custody record, together with
        // the asset's security.
        startActivity(SecurityTradeActivity.getLauncherIntent(this, asset.getSecurity(), new CustodySecurity[]{custodySecurity}, false));
    }
}
