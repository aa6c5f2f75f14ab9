/*
 * Shows ATM and branch locations on a Google map held in a child map fragment, and groups nearby
 * markers with Clusterkraf. Setup runs in order: onActivityCreated finds or adds the child map
 * fragment and attaches a view-created listener that calls setupView, whose getMapAsync callback
 * stores the map, hides the built-in controls and tells the activity once the map has loaded.
 * Loaded data arrives through done, which stores the lists, fills inputPoints for a filter, starts
 * clustering and places the camera, while onFilterChanged refills the points and re-centres. Both
 * done and onMapReady try to start Clusterkraf, so it starts in whichever of the two runs once the
 * map and at least one point exist. The filter and camera are saved in onSaveInstanceState and
 * read back in done.
 */
package dk.daldelia.android.findus;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.Options;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.model.FindUsEntityInterface;
import dk.daldelia.android.findus.service.FindUsAbstractService;

import java.util.ArrayList;

public class FindUsMapFragment extends AbstractTaskFragment implements FilterChangedListener {

    /**
     * Bundle keys carry the class name as a prefix, so they stay distinct from other entries in
     * the same saved-state bundle.
     */
    private static final String DATA_FINDUS_CURRENTFILTERTYPE = FindUsMapFragment.class.getName() + "DATA_FINDUS_CURRENTFILTERTYPE";
    private static final String DATA_FINDUS_CURRENTZOOMLEVEL = FindUsMapFragment.class.getName() + "DATA_FINDUS_CURRENTZOOMLEVEL";
    private static final String DATA_FINDUS_CURRENTTARGETLAT = FindUsMapFragment.class.getName() + "DATA_FINDUS_CURRENTTARGETLAT";
    private static final String DATA_FINDUS_CURRENTTARGETLONG = FindUsMapFragment.class.getName() + "DATA_FINDUS_CURRENTTARGETLONG";

    /**
     * Argument key written by newInstance and read by isUserLocationEnabled on every call, so the
     * flag lives in the fragment arguments and survives recreation.
     */
    private static final String DATA_USER_LOCATION_ENABLED = FindUsMapFragment.class.getName() + "DATA_USER_LOCATION_ENABLED";

    /**
     * Tag of the child map fragment; onActivityCreated and setupView look the fragment up by it,
     * so a recreated fragment reuses the retained child instead of adding a second one.
     */
    private static final String TAG_FINDUS_MAP = FindUsMapFragment.class.getName() + "TAG_FINDUS_MAP";

    // child fragment holding the map
    private CustomSupportMapFragment mapFragment;

    /**
     * Null until onMapReady runs; positioningCamera, startClusterkraf and onSaveInstanceState all
     * check it before use.
     */
    private GoogleMap map;
    private UiSettings mapSettings;

    /**
     * Once non-null, buildInputPoints hands each rebuilt point list to it through replace.
     */
    private Clusterkraf clusterkraf;

    /**
     * Created in setupView and handed to Clusterkraf, then cleared and refilled in place by
     * buildInputPoints; it must be set before done or onFilterChanged run, because both clear it.
     */
    private ArrayList<InputPoint> inputPoints;

    private OptionsParameters optionsParameters;

    /**
     * Non-null only after a restore; onMapReady then skips the default camera, and done takes its
     * restore path.
     */
    private Bundle savedInstanceBundle;

    /**
     * Null until onFilterChanged first runs, and it is saved as a Serializable in that state.
     */
    private FindUsActivity.FilterType currentFilterType;

    /**
     * Both listeners are cast from the host activity in onAttach, so that activity must implement
     * both interfaces.
     */
    private Callback listener;
    private FindUsInfoWindowClickDownstreamListener.Callback infoWindowListener;

    private ArrayList<Atm> atmList;
    private ArrayList<Branch> branchList;

    /**
     * Defaults read by setupOptions when a Clusterkraf instance is built; dipDistanceToJoinCluster
     * is in dp and is converted to pixels for the current screen, e.g. 75 dp becomes 150 px at
     * density 2.0.
     */
    static class OptionsParameters {
        int transitionDuration = 500;

        String transitionInterpolator = LinearInterpolator.class.getCanonicalName();

        int dipDistanceToJoinCluster = 75;
        int zoomToBoundsAnimationDuration = 500;
        int showInfoWindowAnimationDuration = 500;
        double expandBoundsFactor = 0.5;
        Options.SinglePointClickBehavior singlePointClickBehavior = Options.SinglePointClickBehavior.SHOW_INFO_WINDOW;
        Options.ClusterClickBehavior clusterClickBehavior = Options.ClusterClickBehavior.ZOOM_TO_BOUNDS;
        Options.ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = Options.ClusterInfoWindowClickBehavior.NO_OP;
    }

    /**
     * Stores the location flag as an argument, which isUserLocationEnabled requires to be present.
     */
    static FindUsMapFragment newInstance(boolean isUserLocationEnabled) {
        FindUsMapFragment newFragment = new FindUsMapFragment();

        Bundle args = new Bundle();
        args.putBoolean(DATA_USER_LOCATION_ENABLED, isUserLocationEnabled);
        newFragment.setArguments(args);

        return newFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement Callback fails here with a ClassCastException.
        listener = (Callback) activity;
        infoWindowListener = (FindUsInfoWindowClickDownstreamListener.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be a ViewGroup that contains R.id.container, where
        // onActivityCreated places the map fragment.
        View v = inflater.inflate(R.layout.findus_map_fragment, container, false);
        // addView appends this transparent full-size frame after the layout's existing children,
        // so it is drawn above them.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) v).addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null state leaves any earlier bundle in place, so a restore remains a restore for this
        // instance.
        if (savedInstanceState != null) {
            this.savedInstanceBundle = savedInstanceState;
        }

        // getting MapFragment by tag
        this.mapFragment = (CustomSupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG_FINDUS_MAP);
        // After recreation the child manager still holds the old map fragment; a new listener is
        // attached in both branches because the one set earlier belongs to the previous fragment
        // instance.
        if (mapFragment == null) {
            // new instance
            this.mapFragment = new CustomSupportMapFragment();
            createMapViewListener();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.container, this.mapFragment, TAG_FINDUS_MAP);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets this commit go through even if the activity state has
            // already been saved, where a plain commit would throw.
            transaction.commitAllowingStateLoss();
        } else {
            // reuseing map fragment
            createMapViewListener();
        }

        // creating clusterkraf options
        if (optionsParameters == null) {
            // Built once per fragment instance and kept on later onActivityCreated calls.
            optionsParameters = new OptionsParameters();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // currentFilterType may be null here; the restore path in done maps null back to ALL
        // through onFilterChanged.
        outState.putSerializable(DATA_FINDUS_CURRENTFILTERTYPE, currentFilterType);
        // Camera keys are written only once map has been set by onMapReady.
        if (map != null) {
            outState.putFloat(DATA_FINDUS_CURRENTZOOMLEVEL, map.getCameraPosition().zoom);
            outState.putDouble(DATA_FINDUS_CURRENTTARGETLAT, map.getCameraPosition().target.latitude);
            outState.putDouble(DATA_FINDUS_CURRENTTARGETLONG, map.getCameraPosition().target.longitude);
        }
    }

    /**
     * The anonymous listener is stored in the child fragment's itsMapViewCreatedListener field,
     * and its onMapCreated runs setupView with the current location flag.
     */
    private void createMapViewListener() {
        // set up the view once the map view is created
        CustomSupportMapFragment.MapViewCreatedListener listener = new CustomSupportMapFragment.MapViewCreatedListener() {
            @Override
            public void onMapCreated() {
                FindUsMapFragment.this.setupView(isUserLocationEnabled());
            }
        };
        this.mapFragment.itsMapViewCreatedListener = listener;
    }

    /**
     * if mapView is done creating
     */
    private void setupView(final boolean isMyLocationEnabled) {
        // Replaced each time the map view is set up, so the list always starts empty before done
        // or a filter change fills it.
        inputPoints = new ArrayList<InputPoint>();
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG_FINDUS_MAP);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                mapSettings = map.getUiSettings();
                // The built-in location button and zoom controls are hidden, while the blue
                // location layer follows the argument flag.
                mapSettings.setMyLocationButtonEnabled(false);
                mapSettings.setZoomControlsEnabled(false);
                map.setMyLocationEnabled(isMyLocationEnabled);
                // When restoring, the camera is left to done, which moves it to the saved target
                // and zoom.
                if (savedInstanceBundle == null) {
                    positioningCamera(false);
                }
                // Skipped if done already created Clusterkraf; if done has not delivered points
                // yet, startClusterkraf does nothing here.
                if (clusterkraf == null) {
                    startClusterkraf();
                }
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The host activity is told once the map has finished rendering.
                        listener.onMapLoaded();
                    }
                });
            }
        });
    }

    /**
     * response from task
     */
    public void done(ArrayList<Atm> atmList, ArrayList<Branch> branchList) {
        // Null results become empty lists, so the point builders and getters never see null after
        // this call.
        setAtmList((atmList == null) ? new ArrayList<Atm>() : atmList);
        setBranchList((branchList == null) ? new ArrayList<Branch>() : branchList);

        // A fresh start shows all points; a restore replays the saved filter and camera.
        if (savedInstanceBundle == null) {
            // create new
            buildInputPoints(FindUsActivity.FilterType.ALL);
            // Creates clusterkraf only if the map is ready and there are points. If the map is
            // not ready yet, onMapReady creates it.
            startClusterkraf();
            // Fresh start: zoom 16 when location is allowed and the GPS provider is on, otherwise
            // the country zoom, both centred by positioningCamera's location fallback.
            if (isUserLocationEnabled() && (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                positioningCamera(true, null, 16.f);
            } else {
                positioningCamera(true, null, FindUsHelper.getZoomLevelForCountry());
            }
        } else {
            // rebuild state
            double lat = savedInstanceBundle.getDouble(DATA_FINDUS_CURRENTTARGETLAT);
            double longi = savedInstanceBundle.getDouble(DATA_FINDUS_CURRENTTARGETLONG);
            // This also rebuilds the points and starts an animated re-centre, which is followed at
            // once by the move to the saved camera below.
            onFilterChanged((FindUsActivity.FilterType) savedInstanceBundle.getSerializable(DATA_FINDUS_CURRENTFILTERTYPE));
            startClusterkraf();
            LatLng target = savedInstanceBundle.containsKey(DATA_FINDUS_CURRENTTARGETLAT) ? new LatLng(lat, longi) : null;
            positioningCamera(false, target, savedInstanceBundle.getFloat(DATA_FINDUS_CURRENTZOOMLEVEL));
        }
    }

    /**
     * building inputpoints for clusterkraf
     */
    private void buildInputPoints(FindUsActivity.FilterType type) {
        // Refills the shared list for the filter, with ATMs before branches under ALL; e.g. 3 ATMs
        // and 2 branches give 5 points, and a type matching none of the branches leaves it empty.
        inputPoints.clear();
        if (type == FindUsActivity.FilterType.ALL) {
            //ATM and BANK
            //ATM
            inputPoints.addAll(buildAtmInputPoints());

            //Banks
            inputPoints.addAll(buildBranchInputPoints());
        } else if (type == FindUsActivity.FilterType.ATM) {
            //ATM
            inputPoints.addAll(buildAtmInputPoints());
        } else if (type == FindUsActivity.FilterType.BRANCH) {
            //Banks
            inputPoints.addAll(buildBranchInputPoints());
        }
        if (clusterkraf != null) {
            clusterkraf.replace(inputPoints);
        }
    }

    /**
     * callback for filterlistener type.
     */
    @Override
    public void onFilterChanged(FindUsActivity.FilterType type) {
        // A null filter, for example one read from a bundle saved before any filter was chosen, is
        // treated as ALL.
        currentFilterType = (type != null) ? type : FindUsActivity.FilterType.ALL;
        buildInputPoints(currentFilterType);
        // Recentres with zoom 0, so the overload picks its default zoom for the animated case.
        positioningCamera(true);
    }

    /**
     * adds the ATM inputpoints for clusterkraf directly to inputPoints
     *
     * @return an empty list
     */
    private ArrayList<InputPoint> buildAtmInputPoints() {
        ArrayList<InputPoint> points = new ArrayList<InputPoint>();
        if (getAtmList() != null) {
            for (Atm model : getAtmList()) {
                // The entity is kept as the point's tag, and FindUsMarkerOptionsChooser and moveTo
                // cast it back to FindUsEntityInterface.
                LatLng position = new LatLng(model.getLatitude(), model.getLongitude());
                inputPoints.add(new InputPoint(position, model));
            }
        }
        return points;
    }

    /**
     * adds the branch inputpoints for clusterkraf directly to inputPoints
     *
     * @return an empty list
     */
    private ArrayList<InputPoint> buildBranchInputPoints() {
        ArrayList<InputPoint> points = new ArrayList<InputPoint>();
        if (getBranchList() != null) {
            for (Branch model : getBranchList()) {
                LatLng position = new LatLng(model.getLatitude(), model.getLongitude());
                inputPoints.add(new InputPoint(position, model));
            }
        }
        return points;
    }

    /**
     * A zoom of 0 means no zoom was given, so the three-argument overload falls back to its
     * default zooms.
     */
    private void positioningCamera(boolean animate) {
        positioningCamera(animate, null, 0f);
    }

    /**
     * With no position, the last known location is used when user location is enabled, falling
     * back to the country location. zoom must be non-null because it is unboxed below. Does
     * nothing while map is not set.
     */
    private void positioningCamera(boolean animate, LatLng position, Float zoom) {
        if (map == null) {
            return;
        }
        // Position order: the caller's position, then the last best fix if location is allowed,
        // then the country location, which must not be null here.
        Location location = null;
        if (position == null) {
            if (isUserLocationEnabled()) {
                location = FindUsHelper.getLastBestLocation(getLocationManager());
            }
            if (location == null) {
                location = FindUsHelper.getLocationForCountry();
            }
            position = new LatLng(location.getLatitude(), location.getLongitude());
        }
        // Always true after the fallback above.
        if (position != null) {
            if (animate) {
                CameraPosition cameraPosition;
                // Example: animate with zoom 0 and the GPS provider on gives zoom 10, with it off
                // the country zoom; without animation a zoom of 0 gives 5.5.
                if(zoom != 0) {
                    cameraPosition = new CameraPosition.Builder().target(position).zoom(zoom).tilt(0).build();
                } else {
                    if (isUserLocationEnabled() && (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                        cameraPosition = new CameraPosition.Builder().target(position).zoom(10).tilt(0).build();
                    } else {
                        cameraPosition = new CameraPosition.Builder().target(position).zoom(FindUsHelper.getZoomLevelForCountry()).tilt(0).build();
                    }
                }
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                if(zoom != 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 5.5f));
                }
            }
        }
    }

    /**
     * moves the camera to the matching element
     */
    public void moveTo(String name, float lat, float lng, FindUsAbstractService.TypeEnum type) {
        // Scans the current points and compares each tag's name and coordinates with the
        // arguments; every match animates the camera to zoom 17, so map must already be set.
        for (InputPoint point : this.inputPoints) {
            FindUsEntityInterface element = (FindUsEntityInterface) point.getTag();
            if (element.getName() == name && element.getLatitude() == lat && element.getLongitude() == lng) {
                LatLng position = new LatLng(element.getLatitude(), element.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
            }
        }
    }

    /**
     * starts clusterkraf
     */
    private void startClusterkraf() {
        // Requires a ready map and at least one point, and leaves clusterkraf as it was otherwise;
        // each call that passes builds a new Clusterkraf over the shared inputPoints list.
        if (map != null && inputPoints != null && inputPoints.size() > 0) {
            // init clusterkraf
            Options options = new Options();
            // set options
            setupOptions(options);
            clusterkraf = new Clusterkraf(map, options, inputPoints);
        }
    }

    /**
     * Copies the OptionsParameters values into Options; markers come from
     * FindUsMarkerOptionsChooser, and info-window clicks go to the activity's callback together
     * with the map.
     */
    private void setupOptions(Options options) {
        options.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
        options.setZoomToBoundsAnimationDuration(optionsParameters.zoomToBoundsAnimationDuration);
        options.setShowInfoWindowAnimationDuration(optionsParameters.showInfoWindowAnimationDuration);
        options.setExpandBoundsFactor(optionsParameters.expandBoundsFactor);
        options.setSinglePointClickBehavior(optionsParameters.singlePointClickBehavior);
        options.setClusterClickBehavior(optionsParameters.clusterClickBehavior);
        options.setClusterInfoWindowClickBehavior(optionsParameters.clusterInfoWindowClickBehavior);
        options.setMarkerOptionsChooser(new FindUsMarkerOptionsChooser(getActivity().getApplicationContext()));
        options.setOnInfoWindowClickDownstreamListener(new FindUsInfoWindowClickDownstreamListener(getActivity().getApplicationContext(), this.infoWindowListener, this.map));
    }

    /**
     * helper for clusterkraf configuration
     */
    private int getPixelDistanceToJoinCluster() {
        return convertDeviceIndependentPixelsToPixels(optionsParameters.dipDistanceToJoinCluster);
    }

    /**
     * helper for clusterkraf configuration
     */
    private int convertDeviceIndependentPixelsToPixels(int dips) {
        // Scales dp by the display density and rounds, e.g. 75 dp at density 1.5 is 112.5, rounded
        // to 113 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(dips * metrics.density);
    }

    /**
     * returning atmList
     */
    public ArrayList<Atm> getAtmList() {
        return atmList;
    }

    private void setAtmList(ArrayList<Atm> atmList) {
        this.atmList = atmList;
    }

    /**
     * returning branchList
     */
    public ArrayList<Branch> getBranchList() {
        return branchList;
    }

    private void setBranchList(ArrayList<Branch> branchList) {
        this.branchList = branchList;
    }

    /**
     * if user location is set
     */
    private boolean isUserLocationEnabled() {
        // getArguments must be non-null, which holds when the fragment is created through
        // newInstance.
        return this.getArguments().getBoolean(DATA_USER_LOCATION_ENABLED);
    }

    /**
     * getting locationManager
     */
    private LocationManager getLocationManager() {
        return (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Implemented by the host activity and called from the map's loaded callback set in setupView.
     */
    interface Callback {
        /**
         * finished loading mapData
         */
        public void onMapLoaded();
    }

}
