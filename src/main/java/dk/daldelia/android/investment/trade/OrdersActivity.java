/*
 * Hosts the orders and trades list in a single OrdersFragment under a fixed title. The fragment is
 * added only on the first create and is reused from the fragment manager after recreation.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class OrdersActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_ORDERS_FRAGMENT = OrdersActivity.class.getName() + "TAG_INVESTMENT_ORDERS_FRAGMENT";

    /**
     * Needs no extras, because the fragment is created without arguments.
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, OrdersActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_orderstrades_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after a configuration change is found by its tag, which prevents a
        // second copy from being added.
        OrdersFragment fragment = (OrdersFragment) fm.findFragmentByTag(TAG_INVESTMENT_ORDERS_FRAGMENT);
        if (fragment == null) {
            fragment = OrdersFragment.newInstance();
            fm.beginTransaction().add(getMainContentFrameResourceId(),
                    fragment,
                    TAG_INVESTMENT_ORDERS_FRAGMENT).commit();
        }
    }

    /**
     * These three hooks answer the base activity with a constant true, and what each flag controls
     * is decided there.
     */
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
}
