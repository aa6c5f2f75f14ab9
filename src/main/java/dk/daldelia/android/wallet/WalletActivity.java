/*
 * Screen that hosts WalletFragment in the base activity's main content frame, titled with the card
 * overview string and showing an up arrow in the action bar.
 */
package dk.daldelia.android.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wallet.blockcard.BlockCardOfflineActivity;

/**
 * Activity for showing the wallet.
 */
public class WalletActivity extends AbstractTaskActivity {

    /**
     * Tag under which the fragment is added and later looked up again.
     */
    private static final String TAG = BlockCardOfflineActivity.class.getName() + ".TAG";

    private WalletFragment mFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, WalletActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.cardOverview_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only on first creation; otherwise two copies would be stacked.
        mFragment = (WalletFragment) (fragmentManager.findFragmentByTag(TAG));

        if (mFragment == null) {
            mFragment = WalletFragment.newInstance();

            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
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
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }
}
