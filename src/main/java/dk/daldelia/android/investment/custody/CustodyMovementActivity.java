/*
 * Opens the movement list for one custody. getLauncherIntent puts the custody into the intent as a
 * serializable extra, and onCreate reads it back and passes it to a CustodyMovementFragment added
 * to the main content frame under a fixed tag.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyMovementActivity extends AbstractTaskActivity {
    /**
     * Fragment tag that onCreate searches for, so a fragment restored after recreation is found
     * again.
     */
    private static final String TAG_INVESTMENT_MOVEMENTS_FRAGMENT = CustodyMovementActivity.class.getName() +
            "TAG_INVESTMENT_MOVEMENTS_FRAGMENT";
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementActivity.class.getName() +
            "TAG_INVESTMENT_CUSTODY_SELECTED";

    /**
     * Called from CustodyFragment's options menu; the custody travels under a key prefixed with
     * this class name.
     */
    static Intent getLauncherIntent(Context context, CustodyDetailsModel custody) {
        Intent intent = new Intent(context, CustodyMovementActivity.class);

        intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, custody);

        return intent;
    }

    /*
        AbstractTaskActivity
     */
    @Override
    protected int getTitleId() {
        return R.string.investment_custody_movements_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        CustodyMovementFragment startfragment = (CustodyMovementFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_MOVEMENTS_FRAGMENT);

        // A new fragment is built and added only when none with the tag exists. After recreation
        // the fragment manager already holds the restored one, so adding it again would create a
        // second copy.
        if (startfragment == null) {
            CustodyDetailsModel custodyDetailsModel = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED);

            startfragment = CustodyMovementFragment.newInstance(custodyDetailsModel);
            fragmentManager
                    .beginTransaction()
                    .add(getMainContentFrameResourceId(), startfragment, TAG_INVESTMENT_MOVEMENTS_FRAGMENT)
                    .commit();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Returns true for any configuration, so the screen is opened regardless of service
        // settings.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
