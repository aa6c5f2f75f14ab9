/*
 * Shows a small map of nearby ATMs and branches inside a dashboard widget, with a footer menu that
 * filters markers or opens a full-screen or list view. On resume, or whenever the widget becomes
 * visible, it checks the fine-location permission. It asks either directly or through a rationale
 * dialog, then adds a SupportMapFragment to the parent fragment's child manager and waits for the
 * map asynchronously. When the map is ready it picks a location (the last known fix or a country
 * default), loads the ATM and branch lists from FindUsService if they are not cached, and hands
 * them to Clusterkraf as clustered input points. After the map loads, the camera frames the user
 * location together with the nearest marker, or falls back to a fixed or country zoom. The lists,
 * the closest ATM and branch, the map and the clusterer are shared fields that later filter
 * choices reuse; of these only the closest ATM and branch are written to saved state.
 */
package dk.daldelia.android.findus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.Options;

import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.service.FindUsService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FindusWidget extends AbstractWidget {

    /**
     * Marker filter passed through setInputPoints, getClosestMarker and refreshMap;
     * ATMS_AND_BRANCHES is also the filter used whenever the map is first drawn.
     */
    public enum MapMarkerFilters {
        ATMS_ONLY,
        BRANCHES_ONLY,
        ATMS_AND_BRANCHES
    }

    /**
     * Tag used to find an existing map fragment in the parent's child fragment manager, so
     * setupMapView reuses it instead of adding a second one and onPause can remove it.
     */
    private static final String TAG_MAP_FRAGMENT = FindusWidget.class.getName() + ".TAG_MAP_FRAGMENT";

    /**
     * Bundle keys for the cached closest branch and ATM, written in onSaveWidgetInstanceState and
     * read back in onWidgetCreated.
     */
    private static final String DATA_FINDUS_CLOSESTBRANCH = FindUsActivity.class.getName() + "DATA_FINDUS_CLOSESTBRANCH";
    private static final String DATA_FINDUS_CLOSESTATM = FindUsActivity.class.getName() + "DATA_FINDUS_CLOSESTATM";

    /**
     * Current clusterer; replaced by each startClusterkraf call that has points, and reused by
     * refreshMap to swap in a filtered point set.
     */
    private Clusterkraf mClusterkraf;
    /**
     * Points fed to the clusterer, rebuilt from scratch by setInputPoints for each filter choice.
     */
    private ArrayList<InputPoint> mInputPoints;
    private OptionsParameters mOptionsParameters;
    private GoogleMap mGoogleMap;
    /**
     * Info window clicks on a branch marker end here, opening the branch detail screen with the
     * branch and the map image bytes passed along.
     */
    private FindUsInfoWindowClickDownstreamListener.Callback mInfoWindowListener = new FindUsInfoWindowClickDownstreamListener.Callback() {
        @Override
        public void onInfoClickedOpenBranchDetails(Branch branch, byte[] mapImage) {
            startActivity(FindUsBranchDetailActivity.getLauncherIntent(getContext(), mapImage, branch));
        }
    };
    private SupportMapFragment mMapFragment;
    /**
     * Nearest ATM and branch, found lazily by calculateClosestMarkers and kept once set, including
     * across filter changes and restored state.
     */
    private Atm mClosestAtm;
    private Branch mClosestBranch;
    /**
     * Lists from the server; null until the first successful load, and null again if the response
     * holder was null.
     */
    private ArrayList<Atm> mAtms;
    private ArrayList<Branch> mBranches;

    /**
     * Stops onResume from running the permission flow again; cleared when onResume finds and
     * cancels the rationale dialog, so the flow runs afresh.
     */
    private boolean mUserPromptedForPermission;

    /**
     * The three filter items redraw markers in place, while fullscreen and list both start
     * FindUsActivity from the parent fragment's activity, the list variant passing true. Unknown
     * items return false so the click is not consumed.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuitem) {
            int i = menuitem.getItemId();
            if (i == R.id.findus_widget_action_atms) {
                refreshMap(MapMarkerFilters.ATMS_ONLY);
                return true;
            } else if (i == R.id.findus_widget_action_branches) {
                refreshMap(MapMarkerFilters.BRANCHES_ONLY);
                return true;
            } else if (i == R.id.findus_widget_action_atms_and_branches) {
                refreshMap(MapMarkerFilters.ATMS_AND_BRANCHES);
                return true;
            } else if (i == R.id.findus_widget_action_fullscreen) {
                Intent findusFullscreen = FindUsActivity.getLauncherIntent(getParentFragment().getActivity());
                getParentFragment().getActivity().startActivity(findusFullscreen);
                return true;
            } else if (i == R.id.findus_widget_action_list) {
                Intent intent = FindUsActivity.getLauncherIntent(getParentFragment().getActivity(), true);
                getParentFragment().getActivity().startActivity(intent);
                return true;
            }
            return false;
        }
    };
    /**
     * True once state saving has begun; onPause checks it to leave the map fragment in place, and
     * onWidgetCreated resets it.
     */
    private boolean mOnSaveInstanceStateCalled;

    public FindusWidget(String id, boolean secure, Map<String, Object> properties) {
        super(id, secure, properties);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.findus_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mOnSaveInstanceStateCalled = false;

        // Only the closest markers come back from saved state; the lists are untouched, so footer
        // items are shown or hidden from whatever lists the widget currently holds.
        if (savedInstanceState != null) {
            mClosestAtm = (Atm) savedInstanceState.getSerializable(DATA_FINDUS_CLOSESTATM);
            mClosestBranch = (Branch) savedInstanceState.getSerializable(DATA_FINDUS_CLOSESTBRANCH);
            updateFooterMenu();
        }

        // Options are built once and kept when the widget is created again.
        if (mOptionsParameters == null) {
            mOptionsParameters = new OptionsParameters();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        mOnSaveInstanceStateCalled = true;
        outState.putSerializable(DATA_FINDUS_CLOSESTATM, mClosestAtm);
        outState.putSerializable(DATA_FINDUS_CLOSESTBRANCH, mClosestBranch);
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.findus_title;
    }

    @Override
    public int getWidgetFooterMenuResourceId() {
        return R.menu.findus_widget_bottom;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> list = new ArrayList<WidgetAction>();
        list.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                // The widget action opens the full Find Us screen, labelled with the same title as
                // the widget.
                return FindUsActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the location rationale dialog is still on screen, it is cancelled and the flag
        // cleared so the permission flow below runs again.
        if (closeDialog(PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE)) {
            mUserPromptedForPermission = false;
        }

        // In the default domain the permission flow runs at most once until the flag is cleared;
        // in all other cases the map is set up straight away, and location features follow
        // whatever permission is already granted.
        if (isWidgetInDefaultDomain() && !mUserPromptedForPermission) {
            mUserPromptedForPermission = true;
            checkPermissionsAndSetupMapView();
        } else {
            setupMapView();
        }
    }

    /**
     * This method is called both from onResume and on permission granted
     */
    private void setupMapView() {
        // Looking up by tag first means a fragment kept through a state save, or added by an
        // earlier call, is reused rather than duplicated in mapContainer.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag(TAG_MAP_FRAGMENT);
        if (mMapFragment == null) {
            // Scroll and zoom gestures are off, leaving only the on-map zoom buttons and map
            // toolbar to change the view.
            mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                    .ambientEnabled(false)
                    .compassEnabled(false)
                    .mapToolbarEnabled(true)
                    .zoomControlsEnabled(true)
                    .zoomGesturesEnabled(false)
                    .scrollGesturesEnabled(false));
            // commitAllowingStateLoss lets the add go through even if the activity state was
            // already saved, at the cost of the change not being kept on restore.
            fm.beginTransaction().add(R.id.mapContainer, mMapFragment, TAG_MAP_FRAGMENT).commitAllowingStateLoss();
        }

        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {

                mGoogleMap = googleMap;

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(false);

                // The my-location dot is shown only with permission granted; the built-in button
                // that recenters on it is hidden in every case.
                googleMap.setMyLocationEnabled(isUserLocationPermissionGranted());
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Caps the zoom at 18: any camera move past that, e.g. to 19.5 via the
                        // zoom buttons, is animated back to 18.
                        if (cameraPosition.zoom > 18.0f) {
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(18.0f));
                        }
                    }
                });

                // Never null because getLocation falls back to the country location, so displayMap
                // can read its coordinates directly.
                final Location location = getLocation();

                // Load from server if atms / branches not loaded
                if (mAtms == null || mBranches == null) {
                    // Cached lists from an earlier load are reused, so returning to the screen
                    // redraws without a new request.
                    loadAtmAndBranchList(location);
                } else {
                    displayMap(MapMarkerFilters.ATMS_AND_BRANCHES, location);
                }

            }
        });
    }

    private void loadAtmAndBranchList(final Location location) {
        // A request already in flight makes this a no-op, so repeated map-ready callbacks do not
        // start parallel loads.
        if (isRunning()) {
            return;
        }
        running();
        // The click listener handed to the response listener reloads with the same location and
        // serves as the retry action; done() forwards completion to the widget's own done().
        FindUsService.getAtmAndBranchList(new WidgetResponseListener<FindUsDataHolder>(this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadAtmAndBranchList(location);
                    }
                }) {
            @Override
            public void success(FindUsDataHolder dataHolder) {
                // Both lists are replaced together, and the footer menu is refreshed before
                // drawing so its items match the new data.
                mAtms = dataHolder != null ? dataHolder.getAtmList() : null;
                mBranches = dataHolder != null ? dataHolder.getBranchList() : null;
                updateFooterMenu();
                displayMap(MapMarkerFilters.ATMS_AND_BRANCHES, location);
            }

            @Override
            public void done() {
                FindusWidget.this.done();
            }
        }, location);
    }

    private LatLng getLocationOfClosestMarker() {
        // Picks the strictly nearer of the two, so on equal distance the branch wins. E.g. ATM
        // distance 0.4 and branch 1.2 gives the ATM; a null ATM gives the branch; with neither set
        // the result is 0,0.
        if (mClosestAtm != null && (mClosestBranch == null || mClosestAtm.getDistance().compareTo(mClosestBranch.getDistance()) < 0)) {
            return new LatLng(mClosestAtm.getLatitude(), mClosestAtm.getLongitude());
        }
        if (mClosestBranch != null) {
            return new LatLng(mClosestBranch.getLatitude(), mClosestBranch.getLongitude());
        }
        if (mClosestAtm != null) {
            return new LatLng(mClosestAtm.getLatitude(), mClosestAtm.getLongitude());
        }
        return new LatLng(0, 0);
    }

    private void displayMap(final MapMarkerFilters mapMarkerFilter, final Location location) {
        // location must be non-null; getLocation ensures this for both callers.
        final LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // With no markers in either list only the camera is moved, and no clusterer is started.
        if (isMarkersAvailable()) {
            setInputPoints(mapMarkerFilter);
            startClusterkraf();
            // Camera moves wait for the map's first load, because newLatLngBounds without an
            // explicit size needs the map view to be laid out.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Framing the nearest marker happens only with permission and GPS enabled,
                    // after distances are recomputed from the given location; otherwise the camera
                    // centers on the location at the country zoom.
                    if (isUserLocationPermissionGranted() && getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        reCalculateDistances(location);
                        mGoogleMap.animateCamera(getCameraUpdate(locationLatLng, mapMarkerFilter));
                    } else {
                        float zoomLevel = FindUsHelper.getZoomLevelForCountry();
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, zoomLevel));
                    }
                }
            });
        } else {
            displayMapNoMarkers(locationLatLng);
        }
    }

    private CameraUpdate getCameraUpdate(LatLng locationLatLng, MapMarkerFilters mapMarkerFilter) {
        // Run first so the nearest ATM and branch exist before the bounds are built.
        calculateClosestMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The bounds span the user position and the chosen nearest marker, with 20 pixels of
        // padding around them.
        builder.include(locationLatLng);
        builder.include(getClosestMarker(mapMarkerFilter));

        LatLngBounds bounds = builder.build();
        return CameraUpdateFactory.newLatLngBounds(bounds, 20);
    }

    private LatLng getClosestMarker(MapMarkerFilters mapMarkerFilter) {
        LatLng closestMarker;

        // ATMS_ONLY and BRANCHES_ONLY read the cached ATM or branch directly, so the matching
        // closest marker must already be set; the combined filter and any other value use the
        // nearer of the two.
        switch (mapMarkerFilter) {
            case ATMS_ONLY:
                closestMarker = new LatLng(mClosestAtm.getLatitude(), mClosestAtm.getLongitude());
                break;

            case BRANCHES_ONLY:
                closestMarker = new LatLng(mClosestBranch.getLatitude(), mClosestBranch.getLongitude());
                break;

            default:
            case ATMS_AND_BRANCHES:
                closestMarker = getLocationOfClosestMarker();
        }
        return closestMarker;
    }

    private boolean isMarkersAvailable() {
        // True when at least one of the two lists has an entry.
        return (mAtms != null && mAtms.size() > 0) || (mBranches != null && mBranches.size() > 0);
    }

    private void displayMapNoMarkers(LatLng locationLatLng) {
        // Zoom 12 around the user's position when permission is granted, else the country zoom
        // around the fallback location.
        float zoomLevel = isUserLocationPermissionGranted() ? 12.0f : FindUsHelper.getZoomLevelForCountry();
        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(locationLatLng)
                .zoom(zoomLevel)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void setInputPoints(MapMarkerFilters mapMarkerFilter) {
        // A fresh list each time, so points from a previous filter are dropped.
        mInputPoints = new ArrayList<InputPoint>();
        switch (mapMarkerFilter) {
            case ATMS_ONLY:
                addAtmPointsToList();
                break;
            case BRANCHES_ONLY:
                addBranchPointsToList();
                break;
            case ATMS_AND_BRANCHES:
            default:
                addAtmPointsToList();
                addBranchPointsToList();
                break;
        }
    }

    private void addAtmPointsToList() {
        LatLng latLng;
        // Each ATM becomes a point at its own coordinates that carries the ATM object; mAtms must
        // be non-null when this filter is chosen.
        for (Atm atm : mAtms) {
            latLng = new LatLng(atm.getLatitude(), atm.getLongitude());
            mInputPoints.add(new InputPoint(latLng, atm));
        }
    }

    private void addBranchPointsToList() {
        LatLng latLng;
        // Same as for ATMs, carrying the Branch object, which the info window listener can hand
        // back on click.
        for (Branch branch : mBranches) {
            latLng = new LatLng(branch.getLatitude(), branch.getLongitude());
            mInputPoints.add(new InputPoint(latLng, branch));
        }
    }

    private void updateFooterMenu() {
        // ATMs and branches items appear only when their own list has entries, the combined item
        // only when both do, and the list item when either does. E.g. 3 ATMs and 0 branches shows
        // the ATMs and list items only.
        MenuItem item = getWidgetToolbar().getMenu().findItem(R.id.findus_widget_action_atms);
        item.setVisible(mAtms != null && mAtms.size() > 0);
        item = getWidgetToolbar().getMenu().findItem(R.id.findus_widget_action_branches);
        item.setVisible(mBranches != null && mBranches.size() > 0);
        item = getWidgetToolbar().getMenu().findItem(R.id.findus_widget_action_atms_and_branches);
        item.setVisible((mAtms != null && mAtms.size() > 0) && (mBranches != null && mBranches.size() > 0));
        item = getWidgetToolbar().getMenu().findItem(R.id.findus_widget_action_list);
        item.setVisible((mAtms != null && mAtms.size() > 0) || (mBranches != null && mBranches.size() > 0));
    }

    private void startClusterkraf() {
        // Clears markers of the previous clusterer before building a new one; with no points the
        // cleared instance stays in the field.
        if (mClusterkraf != null) {
            mClusterkraf.clear();
        }
        if (mGoogleMap != null && mInputPoints != null && mInputPoints.size() > 0) {
            Options options = new Options();
            setupOptions(options);
            mClusterkraf = new Clusterkraf(mGoogleMap, options, mInputPoints);
        }
    }

    private void setupOptions(Options options) {
        // The cluster join distance is converted from dp to pixels for this screen; the other
        // values come from OptionsParameters, and marker looks and info window clicks go to Find
        // Us classes bound to the application context.
        options.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
        options.setZoomToBoundsAnimationDuration(mOptionsParameters.zoomToBoundsAnimationDuration);
        options.setShowInfoWindowAnimationDuration(mOptionsParameters.showInfoWindowAnimationDuration);
        options.setExpandBoundsFactor(mOptionsParameters.expandBoundsFactor);
        options.setSinglePointClickBehavior(mOptionsParameters.singlePointClickBehavior);
        options.setClusterClickBehavior(mOptionsParameters.clusterClickBehavior);
        options.setClusterInfoWindowClickBehavior(mOptionsParameters.clusterInfoWindowClickBehavior);
        options.setMarkerOptionsChooser(new FindUsMarkerOptionsChooser(getTaskActivity().getApplicationContext()));
        options.setOnInfoWindowClickDownstreamListener(new FindUsInfoWindowClickDownstreamListener(getTaskActivity().getApplicationContext(), mInfoWindowListener, mGoogleMap));
    }

    /**
     * Distinct request codes keep the system permission result apart from the rationale dialog's
     * OK callback; closeDialog also matches the rationale code against dialog arguments.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 855;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE = 856;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // Only the first result is read since a single permission is requested; on denial or
            // an empty result nothing happens here and the map is not set up.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupMapView();
            }
        }
    }

    @Override
    public void alertOk(int requestCode) {
        // Pressing OK on the rationale dialog leads to the actual system permission request.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onVisible() {
        // Runs the full permission check each time the widget becomes visible, regardless of the
        // onResume flag.
        checkPermissionsAndSetupMapView();
    }

    private void checkPermissionsAndSetupMapView() {
        // Granted goes straight to the map; if Android says a rationale should be shown, a dialog
        // explains it first and alertOk continues; otherwise the system prompt is shown directly.
        if (isUserLocationPermissionGranted()) {
            setupMapView();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getTaskActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            showAlertDialog(getContext().getString(R.string.findus_permission_location_rationale_title),
                    getContext().getString(R.string.findus_permission_location_rationale_label, MobilebankConfiguration.getInstance().getApplicationName()),
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private boolean isUserLocationPermissionGranted() {
        // Without a context no permission check is possible, so it reports not granted.
        if (getContext() == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private Location getLocation() {

        // Old location found?
        Location location = null;
        // Without permission the last known location is not read; either way a missing fix falls
        // back to the country location.
        if (isUserLocationPermissionGranted()) {
            location = FindUsHelper.getLastBestLocation(getLocationManager());
        }

        if (location == null) {
            location = FindUsHelper.getLocationForCountry();
        }
        return location;
    }

    private LocationManager getLocationManager() {
        // Goes through the parent fragment's activity, so the widget must be attached to it.
        return (LocationManager) getParentFragment().getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    private void reCalculateDistances(Location location) {
        // Distances are overwritten in place on each ATM and branch, measured from the given
        // location.
        if (mAtms != null) {
            BigDecimal distance;
            for (int i = 0; i < mAtms.size(); i++) {
                distance = FindUsHelper.calculateDistanceFromMeTo(location.getLatitude(), location.getLongitude(), mAtms.get(i).getLatitude(), mAtms.get(i).getLongitude());
                mAtms.get(i).setDistance(distance);
            }
        }

        if (mBranches != null) {
            BigDecimal distance;
            for (int i = 0; i < mBranches.size(); i++) {
                distance = FindUsHelper.calculateDistanceFromMeTo(location.getLatitude(), location.getLongitude(), mBranches.get(i).getLatitude(), mBranches.get(i).getLongitude());
                mBranches.get(i).setDistance(distance);
            }
        }
    }

    private void calculateClosestMarkers() {
        // Each is found only while still null, so a cached or restored marker is kept even after
        // distances are recalculated; findClosestMarker receives the list as is, even when null.
        if (mClosestAtm == null) {
            mClosestAtm = (Atm) FindUsHelper.findClosestMarker(mAtms);
        }
        if (mClosestBranch == null) {
            mClosestBranch = (Branch) FindUsHelper.findClosestMarker(mBranches);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keep the map fragment when the instance state is being saved
        if (mOnSaveInstanceStateCalled) {
            return;
        }

        // Otherwise the map fragment is removed on each pause, and setupMapView adds a new one on
        // the next resume.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentByTag(TAG_MAP_FRAGMENT);
        if (mMapFragment != null) {
            fm.beginTransaction().remove(mMapFragment).commitAllowingStateLoss();
        }
    }

    private boolean closeDialog(int requestCode) {
        // Scans the activity's top-level fragments for a showing dialog whose request code
        // argument matches; the first match is cancelled and true returned. A missing code reads
        // as -1, which matches neither request code used here.
        List<Fragment> fragments = getTaskActivity().getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    DialogFragment dialog = (DialogFragment) fragment;
                    if (dialog.getDialog().isShowing()) {
                        if (fragment.getArguments().getInt(GenericDialog.DATA_REQUEST_CODE, -1) == requestCode) {
                            dialog.getDialog().cancel();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Reported available under any service configuration; whether the widget appears is
        // decided by isWidgetAvailable from the Find Us flag.
        return true;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isFindUs();
    }

    @Override
    public boolean isSecure() {
        // Reported as not secure regardless of the secure argument passed to the constructor.
        return false;
    }

    /**
     * Tuning values for the clusterer; setupOptions reads the join distance, the two durations,
     * the bounds factor and the three click behaviors.
     */
    static class OptionsParameters {
        int transitionDuration = 500;
        String transitionInterpolator = LinearInterpolator.class.getCanonicalName();
        /**
         * In dp, turned into pixels for the screen density each time options are built.
         */
        int dipDistanceToJoinCluster = 75;
        int zoomToBoundsAnimationDuration = 500;
        int showInfoWindowAnimationDuration = 500;
        double expandBoundsFactor = 0.5;

        /**
         * Tapping a single marker shows its info window, tapping a cluster zooms to its bounds,
         * and a click on a cluster's info window does nothing.
         */
        Options.SinglePointClickBehavior singlePointClickBehavior = Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
        Options.ClusterClickBehavior clusterClickBehavior = Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
        Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = Options.ClusterInfoWindowClickBehavior.NO_OP;

    }

    private int getPixelDistanceToJoinCluster() {
        return convertDeviceIndependentPixelsToPixels(mOptionsParameters.dipDistanceToJoinCluster);
    }

    /**
     * Converts device independent pixels to actual screen pixels
     */
    private int convertDeviceIndependentPixelsToPixels(int deviceIndependentPixels) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getTaskActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // E.g. density 2.0 gives 150 px for 75 dp; density 1.5 gives 112.5, rounded to 113.
        return Math.round(metrics.density * deviceIndependentPixels);
    }

    private void refreshMap(MapMarkerFilters mapMarkerFilter) {
        // Swaps the filtered points into the clusterer built earlier by startClusterkraf rather
        // than building a new one; the camera only moves when permission is granted.
        Location location = getLocation();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        setInputPoints(mapMarkerFilter);
        mClusterkraf.replace(mInputPoints);
        if (isUserLocationPermissionGranted()) {
            mGoogleMap.animateCamera(getCameraUpdate(locationLatLng, mapMarkerFilter));
        }
    }
}
