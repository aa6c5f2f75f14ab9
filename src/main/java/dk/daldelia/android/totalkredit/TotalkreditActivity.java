/*
 * Hosts the mortgage loan list screen. The launcher intent starts it, and onCreate places one
 * TotalkreditFragment in the base class's main content frame under a fixed tag. The remaining
 * overrides return constants that configure the base activity: the title string, true for
 * isSecure, true for service availability whatever the configuration, and true for the action bar
 * up control.
 */
package dk.daldelia.android.totalkredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class TotalkreditActivity extends AbstractTaskActivity {

    private static final String TAG = TotalkreditActivity.class.getName() + ".TAG";
    private TotalkreditFragment mFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, TotalkreditActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under TAG, so it
        // is looked up first; adding one unconditionally would stack a second list fragment on
        // top.
        mFragment = (TotalkreditFragment) fm.findFragmentByTag(TAG);
        if (mFragment == null) {
            mFragment = TotalkreditFragment.newInstance();
            fm.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.totalkredit_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
