package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (play-services-maps, not served): the map's controls. The
 * stand-in draws zoom controls; it has no my-location button.
 */
public final class UiSettings {
    private final GoogleMap map;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    /** The stand-in has no my-location button. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        map.showZoomControls(enabled);
    }
}
