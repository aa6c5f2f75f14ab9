/*
 * Hosts BlockCardOfflineFragment in an activity with an up arrow and the block-card title, and
 * reports itself as not secure and as available for any service configuration. getLauncherIntent
 * builds the explicit intent that BlockCardWidget's action uses to open it. onCreate places the
 * fragment in the main content frame under a fixed tag.
 */
package dk.daldelia.android.wallet.blockcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wallet.R;

/**
 * Blockcard offline screen
 */
public class BlockCardOfflineActivity extends AbstractTaskActivity {

    private static final String TAG = BlockCardOfflineActivity.class.getName() + ".TAG";

    private BlockCardOfflineFragment mFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, BlockCardOfflineActivity.class);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}

    @Override
    protected int getTitleId() {
        return R.string.blockCard_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attempt to recover the existing Fragment
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment under TAG, so it is looked up first. Adding a new one every time would put a
        // second copy in the same frame.
        mFragment = (BlockCardOfflineFragment) fm.findFragmentByTag(TAG);

        if (mFragment == null) {
            // Create a new instance if needed
            mFragment = BlockCardOfflineFragment.newInstance();

            // Add fragment to the activity state
            fm.beginTransaction()
              .add(getMainContentFrameResourceId(), mFragment, TAG)
              .commit();
        }
    }
}
