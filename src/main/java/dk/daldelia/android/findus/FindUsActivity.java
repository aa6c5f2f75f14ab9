/*
 * Runs the branch and ATM locator screen: a two-page ViewPager with a map page at index 0 and a
 * list page at index 1, plus a non-UI worker fragment that fetches results. onCreate settles the
 * fine-location permission first, and setup builds the pager only when permission is already
 * granted or when the permission request returns, whatever its result. When the map page reports
 * it has loaded, a start location is chosen and the worker is started; its done callback feeds
 * both pages, records which result kinds came back empty and picks the filter. The filter, both
 * emptiness flags and the subtitle survive recreation through the saved-state bundle, and the
 * menu's enabled and visible items are derived from them and from the current page.
 */
package dk.daldelia.android.findus;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.service.FindUsAbstractService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * <p>This Activity is the Entry point for the FindUs feature.</p>
 *
 * It will hold two Fragments. One will display branches and ATMS on a Map
 * and the other will show the same in a List.
 */
public class FindUsActivity extends AbstractTaskActivity implements FindUsMapFragment.Callback, FindUsListFragment.Callback, FindUsWorker.Callback, FindUsInfoWindowClickDownstreamListener.Callback
{
    /**
     * Which kinds of locations are shown; ALL means both ATMs and branches.
     */
    public enum FilterType
    {
        ALL,
        ATM,
        BRANCH;
    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    protected static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 857;

    /**
     * Code passed to showAlertDialog and matched in alertOk, so confirming the rationale dialog
     * leads on to the real permission request.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE = 858;

    /**
     * Lets setup find an existing worker after recreation instead of adding a second one.
     */
    private static final String TAG_FINDUS_WORKER = "TAG_FINDUS_WORKER";

    /**
     * Saved-state keys are prefixed with the class name to keep them apart from other entries in
     * the same bundle.
     */
    private static final String DATA_FINDUS_TITLE = FindUsActivity.class.getName() + "DATA_FINDUS_TITLE";
    private static final String DATA_FINDUS_ATMS_EMPTY = FindUsActivity.class.getName() + "DATA_FINDUS_ATMS_EMPTY";
    private static final String DATA_FINDUS_BRANCHES_EMPTY = FindUsActivity.class.getName() + "DATA_FINDUS_BRANCHES_EMPTY";
    private static final String DATA_FINDUS_FILTERTYPE = FindUsActivity.class.getName() + "DATA_FINDUS_FILTERTYPE";

    /**
     * Intent extra read in setup; when it is absent the pager starts on the map page.
     */
    private static final String PARAM_FINDUS_START_IN_LISTMODE = FindUsActivity.class.getName() + "PARAM_FINDUS_START_IN_LISTMODE";

    /**
     * Assigned in setup before the pager adapter is created; onMapLoaded starts it with the chosen
     * coordinates.
     */
    private FindUsWorker worker;

    /**
     * Stays null until setup runs, and most methods below read it without a check.
     */
    private FragmentAdapter adapter;
    /**
     * Both flags start true, so the menu stays disabled until done reports results; they are saved
     * and restored with the instance state.
     */
    private boolean atmsEmpty = true;
    private boolean branchesEmpty = true;

    /**
     * Kept from onCreateOptionsMenu because checkMenuVisibility reads it directly, so that method
     * needs the menu to have been created.
     */
    private Menu menu;

    /**
     * Null until done, a filter selection or a restore sets it; setCorrectTitle then leaves the
     * subtitle unchanged, and updateFilterType treats null like any filter that is not active.
     */
    private FilterType currentFilterType;

    private SearchView searchView;

    /**
     * Built when a page hands over its listener via queryTextListenerReady; this and menu creation
     * can happen in either order.
     */
    private OnQueryTextListenerWrapper onQueryTextListenerWrapper;

    /**
     * Passed to both pages when they are created and decides in onMapLoaded whether the device
     * location is asked for at all.
     */
    private boolean mIsUserLocationAllowed;

    /**
     * Static method to contruct the correct launcher Intent for this activity.
     *
     * @param context who is starting this activity.
     * @param startInListMode can be true if the ViewPager should start with the ListView enabled.
     * @return the Intent to launch this activity.
     */
    public static Intent getLauncherIntent(final Context context, boolean startInListMode)
    {
        Intent intent =  new Intent(context, FindUsActivity.class);

        // Indicate whether activity starts in list mode.
        intent.putExtra(PARAM_FINDUS_START_IN_LISTMODE, startInListMode);

        return intent;
    }

    /**
     * Static method to contruct the correct launcher Intent for this activity.
     *
     * @param context who is starting this activity.
     * @return the Intent to launch this activity.
     */
    public static Intent getLauncherIntent(final Context context)
    {
        // Carries no list-mode extra, so setup reads its default of false and the screen opens on
        // the map page.
        return new Intent(context, FindUsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Three outcomes: already granted runs setup at once; otherwise a rationale dialog is
        // shown first when Android asks for one, or the permission is requested directly. In the
        // last two cases the pager is built later, from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mIsUserLocationAllowed = true;
            setup(savedInstanceState);
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            onShowPermissionRationaleDialog();
        } else
        {
            onRequestLocationPermission();
        }
    }

    /**
     * Setup.
     * @param savedInstanceState if it is resumed.
     */
    private void setup(Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Get the worker if already created.
        worker = (FindUsWorker) fragmentManager.findFragmentByTag(TAG_FINDUS_WORKER);

        // A worker restored by the fragment manager after recreation is reused, so a running fetch
        // is not started twice.
        if (worker == null)
        {
            // There is none, so we create a new one.
            worker = FindUsWorker.newInstance();

            // Add the worker as non-UI fragment here
            // in order to take advantage of the fragment's retain instance feature.
            fragmentManager.beginTransaction().add(worker, TAG_FINDUS_WORKER).commitAllowingStateLoss();
        }

        // The FragmentAdapter can now be created after adding the fragments.
        adapter = new FragmentAdapter(getSupportFragmentManager());
        // The pages themselves are created by the adapter's getItem, which bakes in the current
        // permission flag.
        getViewPager().setAdapter(adapter);

        // The list page is index 1; the title for it is set by setCorrectTitle at the end of
        // setup.
        if(getIntent().getBooleanExtra(PARAM_FINDUS_START_IN_LISTMODE, false))
        {
          getViewPager().setCurrentItem(1);
        }

        getViewPager().setScrollable(false);

        // Only page selection matters here, because the title follows the visible page.
        getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(final int position)
            {
                setCorrectTitle();
            }

            @Override
            public void onPageScrollStateChanged(final int state)
            {

            }
        });

        // Null on a first start and whenever setup is reached from the permission result, so saved
        // values only apply when onCreate itself receives a bundle, for example after a rotation
        // with permission granted.
        if (savedInstanceState != null)
        {
            getSupportActionBar().setSubtitle(savedInstanceState.getCharSequence(DATA_FINDUS_TITLE));

            this.atmsEmpty = savedInstanceState.getBoolean(DATA_FINDUS_ATMS_EMPTY);
            this.branchesEmpty = savedInstanceState.getBoolean(DATA_FINDUS_BRANCHES_EMPTY);
            this.currentFilterType = (FilterType)savedInstanceState.getSerializable(DATA_FINDUS_FILTERTYPE);
        }

        // Must run after the adapter is set, because it reads the page title from it.
        setCorrectTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Stored for checkMenuVisibility, which runs again from menu handlers, back presses and
        // done.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.findus_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();

        // The search item may have no action view; the query listener is then never attached.
        if (searchView != null)
        {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Attaches the wrapper now if a page already supplied its listener before the menu
            // existed.
            configureSearchViewListener();
        }

        // With both emptiness flags still true, every item starts disabled.
        checkMenuVisibility();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The ATM and branch items act as toggles; the map and list items switch page and then
        // refresh the menu, since which items are visible depends on the page.
        if (item.getItemId() == R.id.findUsAtm)
        {
            updateFilterType(FilterType.ATM);

            return true;
        }
        else if (item.getItemId() == R.id.findUsBranch)
        {
            updateFilterType(FilterType.BRANCH);

            return true;
        }
        else if (item.getItemId() == R.id.findUsMap)
        {
            showMapFragment();

            checkMenuVisibility();

            return true;
        }
        else if (item.getItemId() == R.id.findUsList)
        {
            showListFragment();

            checkMenuVisibility();

            return true;
        }
        else if (item.getItemId() == R.id.search)
        {
            item.expandActionView();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tapping the active filter again resets to ALL. Example: current ATM, tap ATM gives ALL;
     * current ATM, tap branch gives BRANCH.
     */
    private void updateFilterType(FilterType selectedFilterType)
    {
        // Selecting the filter that is already active resets the filter to
        // both ATMS and BRANCHES.
        if (selectedFilterType == FilterType.BRANCH)
        {
            if (currentFilterType != FilterType.BRANCH)
            {
                setCurrentFilterType(FilterType.BRANCH);
            }
            else if (currentFilterType == FilterType.BRANCH)
            {
                setCurrentFilterType(FilterType.ALL);
            }
        }
        else if (selectedFilterType == FilterType.ATM)
        {
            if (currentFilterType != FilterType.ATM)
            {
                setCurrentFilterType(FilterType.ATM);
            }
            else if (currentFilterType == FilterType.ATM)
            {
                setCurrentFilterType(FilterType.ALL);
            }
        }
        else
        {
            setCurrentFilterType(FilterType.ALL);
        }

        // Only the visible page is told of the change; the other one receives the filter when
        // showMapFragment or showListFragment brings it forward.
        Fragment currentFragment = adapter.getRegisteredFragment(getViewPager().getCurrentItem());

        if (currentFragment instanceof FilterChangedListener)
        {
            ((FilterChangedListener) currentFragment).onFilterChanged(currentFilterType);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The subtitle text is saved as shown, not derived again from the filter.
        outState.putCharSequence(DATA_FINDUS_TITLE, getSupportActionBar().getSubtitle());

        outState.putBoolean(DATA_FINDUS_ATMS_EMPTY, this.atmsEmpty);
        outState.putBoolean(DATA_FINDUS_BRANCHES_EMPTY, this.branchesEmpty);
        outState.putSerializable(DATA_FINDUS_FILTERTYPE, this.currentFilterType);
    }

    /**
     * A method to determine whether the menu should be disabled or not.
     * If both the atmsEmpty and the branchesEmpty flags are set to true, we know that nothing is available so the menu is disabled.
     *
     * Additional it will show or hide the two FindUs options (Branches and ATMs).
     */
    private void checkMenuVisibility()
    {
        // The menu is disabled only when both kinds are empty. Example: no ATMs but 3 branches
        // gives true.
        boolean enableMenu = !(this.atmsEmpty && this.branchesEmpty);

        menu.findItem(R.id.findUsAtm).setEnabled(enableMenu);
        menu.findItem(R.id.findUsBranch).setEnabled(enableMenu);
        menu.findItem(R.id.findUsList).setEnabled(enableMenu);
        menu.findItem(R.id.findUsMap).setEnabled(enableMenu);
        menu.findItem(R.id.search).setEnabled(enableMenu);

        // On the map page the list switch is shown and the search item hidden and collapsed; on
        // the list page the map switch and search are shown.
        if (getViewPager().getCurrentItem() == 0)
        {
            menu.findItem(R.id.findUsList).setVisible(true);
            menu.findItem(R.id.findUsMap).setVisible(false);

            MenuItem menuItem= menu.findItem(R.id.search);
            menuItem.setVisible(false);
            menuItem.collapseActionView();
        }
        else
        {
            menu.findItem(R.id.findUsList).setVisible(false);
            menu.findItem(R.id.findUsMap).setVisible(true);

            menu.findItem(R.id.search).setVisible(true);
        }

        // The ATM and branch filters appear only when both kinds have results; with only one kind,
        // done has already fixed the filter to it.
        menu.findItem(R.id.findUsAtm).setVisible(!this.atmsEmpty && !branchesEmpty);
        menu.findItem(R.id.findUsBranch).setVisible(!this.atmsEmpty && !branchesEmpty);
    }

    /**
     * Sets the current filter type to be used when setting the title.
     * @param type current filter type.
     */
    private void setCurrentFilterType(FilterType type)
    {
        // Every filter change goes through here so the subtitle stays in step with the filter.
        currentFilterType = type;

        setCorrectTitle();
    }

    private void setCorrectTitle()
    {
        // No branch matches null, so the subtitle is left as it was until a filter is set.
        if (currentFilterType == FilterType.ATM)
        {
            getSupportActionBar().setSubtitle(R.string.findus_atms_action);
        }
        else if (currentFilterType == FilterType.BRANCH)
        {
            getSupportActionBar().setSubtitle(R.string.findus_branches_action);
        }
        else if (currentFilterType == FilterType.ALL)
        {
            getSupportActionBar().setSubtitle(R.string.findus_mapAndList_title);
        }

        // The title comes from the visible page, map or list.
        setTitle(adapter.getPageTitle(getViewPager().getCurrentItem()));
    }

    @Override
    protected PagerType getPagerType()
    {
        return PagerType.Default;
    }

    @Override
    protected int getTitleId()
    {
        // No title resource; setCorrectTitle sets the title from the page title instead.
        return 0;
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

    @Override
    public void onBackPressed()
    {
        // On the list page, back returns to the map rather than closing the screen.
        if (getViewPager().getCurrentItem() == 1)
        {
            showMapFragment();

            checkMenuVisibility();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onMapLoaded()
    {
        // Hidden again in done once the worker reports.
        showProgressIndicator();

        Location lastBestLocation = null;

        // The device's last location is looked up only with permission; without it, or when none
        // is found, the country fallback from FindUsHelper is used.
        if (mIsUserLocationAllowed) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lastBestLocation = FindUsHelper.getLastBestLocation(locationManager);
        }

        if (lastBestLocation == null) {
            lastBestLocation = FindUsHelper.getLocationForCountry();
        }

        worker.startWorker(lastBestLocation.getLatitude(), lastBestLocation.getLongitude());
    }

    public void onShowPermissionRationaleDialog() {
        // The rationale text names the application; confirming it calls alertOk with the rationale
        // code.
        showAlertDialog(getString(R.string.findus_permission_location_rationale_title),
                getString(R.string.findus_permission_location_rationale_label, MobilebankConfiguration.getInstance().getApplicationName()),
                PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE);
    }

    public void onRequestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
    }

    @Override
    public void alertOk(int code) {
        if (code == PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE)
        {
            onRequestLocationPermission();

        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Granted or not, setup(null) builds the screen; with no permission the pages get false
        // and onMapLoaded uses the country location. An empty result array, which Android returns
        // when the request is interrupted, counts as denied.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted.
                mIsUserLocationAllowed = true;
                setup(null);
            } else {
                // Location permission request was denied.
                mIsUserLocationAllowed = false;
                setup(null);
            }
        }
    }

    private void showMapFragment()
    {
        getViewPager().setCurrentItem(0);

        // The map page may have missed filter changes made while the list was visible, so the
        // current filter is pushed on every switch.
        getMapFragment().onFilterChanged(currentFilterType);

        setTitle(adapter.getPageTitle(0));

        // When entering the MapFragment from the ListFragment, hide the keyboard if active.
        searchView.clearFocus();
    }

    private void showListFragment()
    {
        getViewPager().setCurrentItem(1);

        // Same reason as for the map page: filter changes only reach the visible page.
        getListFragment().onFilterChanged(currentFilterType);

        setTitle(adapter.getPageTitle(1));
    }

    @Override
    public void done(ArrayList<Atm> atmsList, ArrayList<Branch> branchesList, FindUsAbstractService.ErrorEnum error)
    {
        hideProgressIndicator();

        // Both pages receive the lists as given, including null ones.
        getMapFragment().done(atmsList, branchesList);
        getListFragment().done(atmsList, branchesList);

        atmsEmpty = (atmsList == null || atmsList.isEmpty());
        branchesEmpty = (branchesList == null || branchesList.isEmpty());

        // The filter follows what came back. Example: 0 ATMs and 4 branches gives BRANCH; both
        // empty leaves the filter as it was.
        if (atmsEmpty && !branchesEmpty)
        {
            setCurrentFilterType(FilterType.BRANCH); // Blocking atms as there are none.
        }
        else if (!atmsEmpty && branchesEmpty)
        {
            setCurrentFilterType(FilterType.ATM); // Blocking branches as there are none.
        }
        else if (!atmsEmpty && !branchesEmpty)
        {
            setCurrentFilterType(FilterType.ALL); // We have both, so we don't block this button anymore.
        }

        // Enable/disable menu according to response.
        checkMenuVisibility();

        // Re-entering the list page pushes the new filter to it and resets its title.
        if (getViewPager().getCurrentItem() == 1)
        {
            showListFragment();
        }
    }

    @Override
    public void errorDismissed(int id, int tag)
    {
        super.errorDismissed(id, tag);

        // Any error dismissal closes the whole screen.
        finish();
    }

    private FindUsListFragment getListFragment()
    {
        // Index 1 is the list page and index 0 the map page, matching the adapter's getItem.
        return (FindUsListFragment) adapter.getRegisteredFragment(1);
    }

    private FindUsMapFragment getMapFragment()
    {
        return (FindUsMapFragment) adapter.getRegisteredFragment(0);
    }

    @Override
    public void onAtmOrBranchSelected(String streetName, float latitude, float longitude, FindUsAbstractService.TypeEnum type)
    {
        // A pick in the list switches to the map, applies the filter and passes the location to
        // the map's moveTo.
        showMapFragment();

        getMapFragment().onFilterChanged(currentFilterType);

        getMapFragment().moveTo(streetName, latitude, longitude, type);

        // The page changed, so the item visibility has to follow.
        checkMenuVisibility();

        // When map is visible, hide the keyboard.
        searchView.clearFocus();
    }

    @Override
    public void onInfoClickedOpenBranchDetails(Branch branch, byte[] photo)
    {
        // Opens the detail screen with the branch and its photo bytes as intent extras.
        startActivity(FindUsBranchDetailActivity.getLauncherIntent(this, photo, branch));
    }

    /**
     * Maps the two pager positions to the map and list pages and their titles.
     */
    private class FragmentAdapter extends MobilbankFragmentPagerAdapter<AbstractTaskFragment>
    {

        public FragmentAdapter(final FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int index)
        {
            switch (index)
            {
                case 0:
                    // The permission flag is fixed when the page is created, which is why setup
                    // waits for the permission result.
                    return FindUsMapFragment.newInstance(mIsUserLocationAllowed);

                case 1:
                    return FindUsListFragment.newInstance(mIsUserLocationAllowed);
            }

            // Only reached for indexes outside the two pages reported by getCount.
            return null;
        }

        @Override
        public CharSequence getPageTitle(final int position)
        {
            switch (position)
            {
                case 0:
                    return getResources().getString(R.string.findus_map_title);

                case 1:
                    return getResources().getString(R.string.findus_list_title);
            }

            return "";
        }

        @Override
        public int getCount()
        {
            return 2;
        }

    }

    private void configureSearchViewListener()
    {
        // Needs both the search view and a page's listener, so it runs from each side and acts
        // once both exist.
        if (searchView != null && onQueryTextListenerWrapper != null)
        {
            searchView.setOnQueryTextListener(onQueryTextListenerWrapper);
        }
    }

    @Override
    public void queryTextListenerReady(SearchView.OnQueryTextListener onQueryTextListener)
    {
        // Wraps the page's listener so that submitting a query also clears the search focus.
        onQueryTextListenerWrapper = new OnQueryTextListenerWrapper(onQueryTextListener);

        configureSearchViewListener();
    }

    private class OnQueryTextListenerWrapper implements SearchView.OnQueryTextListener
    {
        private final SearchView.OnQueryTextListener listener;

        private OnQueryTextListenerWrapper(SearchView.OnQueryTextListener listener)
        {
            this.listener = listener;
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Clearing focus before passing the query on hides the keyboard after a search.
            searchView.clearFocus();

            return listener.onQueryTextSubmit(query);
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            return listener.onQueryTextChange(newText);
        }
    };
}
