package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' GoogleMapOptions (play-services-maps, not served): the options a map
 * fragment is made with. The stand-in has no gestures, compass, map toolbar or ambient mode; it
 * shows zoom controls when they are asked for, and the other options change nothing.
 */
public final class GoogleMapOptions {
    boolean zoomControlsEnabled;

    public GoogleMapOptions ambientEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return this;
    }
}
