/*
 * Hosts the favorites list screen. On first creation it adds a new FavoriteListFragment to the
 * main content frame under a fixed tag; after the activity is recreated it finds the fragment by
 * that tag, so no second copy is added. The screen is marked secure, shows an up button and treats
 * the service as always available.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class FavoriteListActivity extends AbstractTaskActivity
{
    /**
     * Tag built from the class name, used to find the fragment again after the activity is
     * recreated.
     */
    private static final String TAG = FavoriteListActivity.class.getName() + ".TAG";

    private FavoriteListFragment mFragment;

    public static Intent getLauncherIntent(Context context)
    {
        return new Intent(context, FavoriteListActivity.class);
    }

    @Override
    protected int getTitleId()
    {
        return R.string.investment_favorite_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FavoriteListFragment fragment = (FavoriteListFragment) fragmentManager.findFragmentByTag(TAG);
        mFragment = fragment;
        if (fragment == null)
        {
            mFragment = FavoriteListFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration)
    {
        return true;
    }
}
