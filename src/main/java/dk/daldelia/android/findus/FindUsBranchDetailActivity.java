package dk.daldelia.android.findus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity containing a fragment for showing more details about a selected branch.
 */
public class FindUsBranchDetailActivity extends AbstractTaskActivity
{
    /**
     * Keys are prefixed with the class name so they cannot clash with other extras.
     */
    private static final String DATA_BRANCH_DETAIL_BITMAP = FindUsBranchDetailActivity.class.getName() + "DATA_BRANCH_DETAIL_BITMAP";
    private static final String DATA_BRANCH = FindUsBranchDetailActivity.class.getName() + "DATA_BRANCH";

    private static final String TAG_FINDUS_DETAILFRAGMENT = FindUsBranchDetailActivity.class.getName() + "TAG_FINDUS_DETAILFRAGMENT";

    private FindUsBranchDetailFragment fragment;


    /**
     * Static method to construct the correct launcher Intent for this activity.
     *
     * @param startContext who is starting this activity.
     * @param picture for the selected branch
     * @param branch for the selected branch.
     * @return the Intent to launch this activity.
     */
    static Intent getLauncherIntent(final Context startContext, final byte[] picture, final Branch branch)
    {
        // The photo bytes and the serialized Branch both travel as Intent extras.
        Intent launcherIntent = new Intent(startContext, FindUsBranchDetailActivity.class);

        Bundle bundle = new Bundle();
        bundle.putByteArray(DATA_BRANCH_DETAIL_BITMAP, picture);
        bundle.putSerializable(DATA_BRANCH, branch);

        launcherIntent.putExtras(bundle);

        // Start in a new task.
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return launcherIntent;
    }

    @Override
    protected int getTitleId()
    {
        // Title shown in the action bar for this screen.
        return R.string.findus_branchDetails_title;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Get the fragment if already created.
        fragment = (FindUsBranchDetailFragment) fragmentManager.findFragmentByTag(TAG_FINDUS_DETAILFRAGMENT);

        // On recreation the existing fragment is found by tag, so the extras are read and the
        // fragment added only once.
        if (fragment == null)
        {
            // Extras are read without a null check, so this activity must be started with
            // getLauncherIntent.
            byte[] bitmap = getIntent().getExtras().getByteArray(DATA_BRANCH_DETAIL_BITMAP);
            Branch branch = (Branch) getIntent().getExtras().getSerializable(DATA_BRANCH);

            // Add the Fragment.
            fragment = FindUsBranchDetailFragment.newInstance(bitmap, branch);
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_FINDUS_DETAILFRAGMENT).commit();
        }
    }

    @Override
    protected boolean isSecure()
    {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration)
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }
}
